package com.velvovik.mediation.api

/**
 * Marks a receiver of an ad's events while the ad may still expire.
 */
interface MediationAdExpiresCallback
