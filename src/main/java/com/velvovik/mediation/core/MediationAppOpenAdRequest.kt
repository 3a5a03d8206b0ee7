/*
 * App-open ads use the screen ad request as it stands.
 */
package com.velvovik.mediation.core

interface MediationAppOpenAdRequest : MediationScreenAdRequest
