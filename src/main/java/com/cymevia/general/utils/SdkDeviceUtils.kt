/*
 * Static entry point for Java callers to the real display size, with the same result as
 * ScreenUtils.getScreenSize.
 */
package com.cymevia.general.utils

import android.content.Context
import android.graphics.Point

object SdkDeviceUtils {
    @JvmStatic
    fun getScreenSize(context: Context): Point = ScreenUtils.getScreenSize(context)
}
