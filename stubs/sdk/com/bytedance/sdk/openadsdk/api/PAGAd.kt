// Stand-in for the Pangle SDK: an ad loaded per placement, priced from the floor, that records its bid notices.
package com.bytedance.sdk.openadsdk.api

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList

class PAGAd private constructor(private val placementId: String, private val price: Double) :
    PangleAd, PAGClientBidding {

    override fun getExtraInfo(key: String): Any? = when (key) {
        "price" -> price
        "tag_id" -> "tag-$placementId"
        else -> null
    }

    override fun win(price: Double) {
        notices.add("win:$placementId:$price")
    }

    override fun loss(price: Double, reason: String, winnerBidder: String) {
        notices.add("loss:$placementId:$price:$reason:$winnerBidder")
    }

    /** The stand-in has no screen of its own: a show reports shown, the reward and dismissed at once. */
    fun show(activity: Activity, listener: PAGAdInteractionListener) {
        listener.onAdShowed()
        listener.onUserEarnedReward()
        listener.onAdDismissed()
    }

    /** A banner view: shown once attached to a window, clicks reported. */
    fun getBannerView(context: Context, listener: PAGAdInteractionListener): View =
        object : FrameLayout(context) {
            override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                listener.onAdShowed()
            }
        }.apply { setOnClickListener { listener.onAdClicked() } }

    companion object {
        /** Test switch: when set, loads fail with this code. */
        @JvmField
        var errorCode: Int? = null

        /** Test switch: what a bid adds to the floor. */
        @JvmField
        var markup = 1.0

        /** Every notice, as "win:<placement>:<price>" or "loss:<placement>:<price>:<reason>:<winner>". */
        @JvmField
        val notices: MutableList<String> = CopyOnWriteArrayList()

        /** Loads an ad of [placementId]; its price is [floor] plus [markup]. */
        @JvmStatic
        fun loadAd(placementId: String, floor: Double, listener: PAGLoadListener) {
            // Calls the listener at once, before loadAd returns, and makes no request; Pangle SDK
            // loads answer later, after a network request.
            errorCode?.let { return listener.onError(it, "No ad for $placementId") }
            listener.onAdLoaded(PAGAd(placementId, floor + markup))
        }
    }
}
