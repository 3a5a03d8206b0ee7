/*
 * Marks a full-screen ad request as one for an interstitial; it adds no members of its own.
 */
package com.velvovik.mediation.core

interface MediationInterstitialAdRequest : MediationScreenAdRequest
