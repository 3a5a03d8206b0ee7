package com.velvovik.mediation

import com.velvovik.mediation.core.MediationAdLoader

/**
 * Loader built by the obsolete [MediationAdapter] init methods.
 */
interface MediationAgent : MediationAdLoader
