// Stand-in for the Mintegral SDK: the listener of a campaign's image load.
package com.mbridge.msdk.out

import android.graphics.drawable.Drawable

interface OnImageLoadListener {
    fun loadSuccess(bmp: Drawable?, type: Int)
    fun loadError(message: String?)
}
