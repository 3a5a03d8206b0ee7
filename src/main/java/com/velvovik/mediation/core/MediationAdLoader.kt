package com.velvovik.mediation.core

/**
 * Marks what a network returns for a load. A loader that is neither [MediationAdLoaderWork] nor
 * [MediationAdLoaderUI] starts its load by itself.
 */
interface MediationAdLoader
