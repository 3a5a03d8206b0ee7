// Stand-in for the Mintegral SDK: the media view of a campaign; a click on it is the campaign's click.
package com.mbridge.msdk.nativex.view

import android.content.Context
import android.widget.FrameLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.OnMBMediaViewListener

class MBMediaView(context: Context) : FrameLayout(context) {
    private var listener: OnMBMediaViewListener? = null

    /** False when the video starts muted. */
    var soundOn = true
        private set

    fun setVideoSoundOnOff(on: Boolean) {
        soundOn = on
    }

    fun setOnMediaViewListener(listener: OnMBMediaViewListener) {
        this.listener = listener
    }

    // The stand-in never refreshes its video.
    fun setAllowVideoRefresh(allow: Boolean) {
    }

    /**
     * Only binds the click; Mintegral's view also shows the campaign's media.
     */
    fun setNativeAd(campaign: Campaign) {
        setOnClickListener { listener?.onVideoAdClicked(campaign) }
    }

    fun destory() {
        setOnClickListener(null)
        listener = null
    }
}
