/*
 * Measurement hooks that start when an ad view is shown and finish when it goes away.
 */
package com.cymevia.sdk.omid

import android.view.View

/** Open Measurement for a shown web creative: a session from show to close. */
interface OMService {
    fun startSession(adView: View)

    fun finishSession(adView: View)
}
