/*
 * Holds a width and height in dp plus adaptive and inline flags, and can pick the largest standard
 * size that fits.
 */
package com.cleversolutions.ads

/**
 * Size of an ad view in dp. Adaptive and inline sizes come from the width the app has room for.
 */
class AdSize @JvmOverloads constructor(
    val width: Int,
    val height: Int,
    val isAdaptive: Boolean = false,
    val isInline: Boolean = false
) {
    /**
     * The largest standard size that fits in this one, or null when none fits.
     */
    fun findClosestSize(): AdSize? = when {
        // Checked largest first: 400x300 fails 728x90 and gets 300x250, while 320x100 passes only
        // BANNER. The flags play no part.
        width >= LEADERBOARD.width && height >= LEADERBOARD.height -> LEADERBOARD
        width >= MEDIUM_RECTANGLE.width && height >= MEDIUM_RECTANGLE.height -> MEDIUM_RECTANGLE
        width >= BANNER.width && height >= BANNER.height -> BANNER
        else -> null
    }

    override fun toString(): String = "(${width}x$height)"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
