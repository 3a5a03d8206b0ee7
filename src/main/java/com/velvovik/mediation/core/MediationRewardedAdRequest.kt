/*
 * Marks a full-screen ad request as one for a rewarded ad, adding no members.
 */
package com.velvovik.mediation.core

interface MediationRewardedAdRequest : MediationScreenAdRequest
