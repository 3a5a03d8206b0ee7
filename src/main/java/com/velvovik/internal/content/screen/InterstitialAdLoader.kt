/*
 * A screen-ad loader fixed to the interstitial format; all its behaviour comes from ScreenAdBase.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.sdk.AdFormat

internal class InterstitialAdLoader(context: Context?, casId: String) :
    ScreenAdBase(context, casId, AdFormat.INTERSTITIAL)
