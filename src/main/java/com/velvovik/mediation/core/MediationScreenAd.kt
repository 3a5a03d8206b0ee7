/*
 * The ad an adapter hands back for a full-screen request; showing it needs only the listener that
 * will receive its events.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

/**
 * A full-screen ad: it reports its show events to the listener.
 */
interface MediationScreenAd : MediationAd {
    fun showScreen(listener: MediationAdListener)
}
