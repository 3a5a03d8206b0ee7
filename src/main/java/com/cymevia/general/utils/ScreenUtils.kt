/*
 * Reads screen facts from the context's resources and display, and gets pixel size from Utils with
 * the real flag set.
 */
package com.cymevia.general.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import kotlin.math.sqrt

/**
 * The tablet test masks out the size bits and compares: LARGE and XLARGE pass, SMALL and NORMAL
 * fail, and UNDEFINED, which is 0, fails.
 */
object ScreenUtils {
    /** Large and xlarge screen layouts count as tablets. */
    fun getIsTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE

    /** The whole display in pixels. */
    fun getScreenSize(context: Context): Point = Utils.getScreenSize(context, true)

    /** The display diagonal in inches, from its pixels and their physical density. */
    fun getDeviceScreenSizeInInches(context: Context): Double {
        // Divides pixels by dots per inch on each axis: 1080x1920 at 420 dpi gives about 2.57 by
        // 4.57 inches, so the diagonal comes out near 5.25.
        val metrics = context.resources.displayMetrics
        val size = getScreenSize(context)
        // The x and y densities are kept apart, so non-square pixels still give the right width
        // and height.
        val width = size.x / metrics.xdpi.toDouble()
        val height = size.y / metrics.ydpi.toDouble()
        return sqrt(width * width + height * height)
    }

    /**
     * Uses system resources rather than a context; e.g. 10 dp at density 2.0 gives 20 px.
     */
    fun convertDpToPixel(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /** Dots per inch, e.g. 160 for mdpi. */
    fun getDensityDpi(context: Context): Float = context.resources.displayMetrics.densityDpi.toFloat()

    /** One of Configuration.ORIENTATION_*. */
    fun getScreenOrientation(activity: Activity): Int = activity.resources.configuration.orientation
}
