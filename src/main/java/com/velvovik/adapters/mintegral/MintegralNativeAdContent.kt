/*
 * Wraps a loaded Mintegral Campaign as mediation native ad content. The init block copies text,
 * rating, image URIs and drawables, then picks the video flag and aspect ratio from the campaign's
 * reported sizes. Image-load callbacks (loadSuccess and loadError) complete the stored native
 * request once. Rendering builds a media view and an AdChoice view from the campaign and registers
 * the clickable views with whichever handler is present. For video content it also schedules a
 * delayed re-attach of the media view, which is cancelled when the video starts or the view
 * detaches. destroy releases both handlers and clears campaign, after which isExpired is true.
 */
package com.velvovik.adapters.mintegral

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.OnImageLoadListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice

internal class MintegralNativeAdContent(
    ad: Campaign,
    request: MediationNativeAdRequest,
    private var nativeHandler: MBNativeHandler?,
    private var bidNativeHandler: MBBidNativeHandler?
) : MediationNativeAdContent(AdNetwork.MINTEGRAL, request.getUnitId()), OnMBMediaViewListener, OnImageLoadListener {

    /**
     * Delay in milliseconds before refreshMediaView runs after rendering. It comes from the
     * "native_restore_ms" request parameter, with 500 as the default.
     */
    private var restoreDelayMs = request.getIntParameter("native_restore_ms", 500)
    private var mediaView: MBMediaView? = null
    /**
     * Cleared after onSuccess so the request completes at most once; loadSuccess returns at once
     * while it is null.
     */
    private var request: MediationNativeAdRequest? = request
    /**
     * Becomes null in destroy, which makes the ad expired and stops rendering and image callbacks
     * from using it.
     */
    private var campaign: Campaign? = ad
    private var refreshJob: CASJob? = null

    /**
     * Read once at construction; the media view turns sound on only when this is false.
     */
    private val startVideoMuted = request.isStartVideoMuted()

    private fun String?.isValidText(): Boolean {
        // Rejects null, blank text and the literal text "null": for example, " " and "null" both
        // return false.
        return this != null && trim().isNotEmpty() && this != "null"
    }

    // Re-attaches the media view to its parent so the video is rendered again.
    private fun refreshMediaView() {
        // Cleared first because the scheduled job is the one running now.
        refreshJob = null
        mediaView?.let { view ->
            (view.parent as? ViewGroup)?.also { parent ->
                parent.removeView(view)
                // The view is added back without an index, so it becomes the last child of its
                // parent.
                parent.addView(view)
            }
        }
    }

    // Parses a "WIDTHxHEIGHT" size and applies it as the media aspect ratio.
    private fun applyAspectRatio(resolution: String?): Boolean {
        // "1280x720" splits into two parts and gives 1280/720 ≈ 1.78. "1280x720x1" has three
        // parts, so it returns false. A non-numeric part throws on toFloat, is caught, and also
        // returns false.
        try {
            val sizes = resolution?.split('x') ?: return false
            if (sizes.size == 2) {
                setMediaContentAspectRatio(sizes[0].toFloat() / sizes[1].toFloat())
                return true
            }
        } catch (ignored: Throwable) {
        }
        return false
    }

    init {
        setHeadline(ad.appName)
        setBody(ad.appDesc)
        setCallToAction(ad.adCall)
        setStarRating(ad.rating)
        setReviewCount(ad.numberRating)
        setAdLabel(null)
        if (ad.iconUrl.isValidText()) {
            setIconUri(Uri.parse(ad.iconUrl))
        }
        if (ad.imageUrl.isValidText()) {
            setMediaImageUri(Uri.parse(ad.imageUrl))
        }
        setIcon(ad.iconDrawable)
        setMediaImage(ad.bigDrawable)
        val isCampaignEx = ad is CampaignEx
        // First guess: the ad has video only if it is a CampaignEx with a usable encoded video
        // URL.
        setHasVideoContent(isCampaignEx && ad.videoUrlEncode.isValidText())
        // The 16:9 ratio remains if neither size below parses.
        setMediaContentAspectRatio(16f / 9f)
        setMediaContentHeightRequired(0)
        if (isCampaignEx) {
            val videoResolution = ad.videoResolution
            // A parsable video resolution forces the video flag on. Otherwise a parsable image
            // size forces it off. If both fail, the first guess stands.
            if (applyAspectRatio(videoResolution)) {
                setHasVideoContent(true)
            } else if (applyAspectRatio(ad.imageSize)) {
                setHasVideoContent(false)
            }
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        val campaign = campaign ?: return null
        return MBAdChoice(context).apply {
            setCampaign(campaign)
        }
    }

    override fun createMediaContentView(context: Context): View? {
        val campaign = campaign
        // The view is built once and reused, so later calls return the same view even for a
        // different context.
        if (mediaView == null && campaign != null) {
            mediaView = MBMediaView(context).apply {
                setVideoSoundOnOff(!startVideoMuted)
                setOnMediaViewListener(this@MintegralNativeAdContent)
                setAllowVideoRefresh(false)
                setNativeAd(campaign)
            }
        }
        return mediaView
    }

    override fun destroy() {
        super.destroy()
        mediaView?.destory()
        mediaView = null
        bidNativeHandler?.let { handle ->
            handle.setAdListener(null)
            handle.bidRelease()
            bidNativeHandler = null
        }
        nativeHandler?.let { handler ->
            handler.setAdListener(null)
            handler.release()
            nativeHandler = null
        }
        campaign = null
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || campaign == null
    }

    override fun loadError(message: String?) {
        // A failed image load is passed on as success with type 100. That type matches no branch,
        // so the request completes without the missing drawable.
        loadSuccess(null, 100)
    }

    override fun loadSuccess(bmp: Drawable?, type: Int) {
        if (request == null) return
        val campaign = campaign
        if (campaign == null) {
            request?.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Loaded ad is lost"))
            return
        }

        // Type 2 sets the icon. If a media image URI is known but its drawable is still missing,
        // it starts an async image load and waits for the next callback, for example type 3, which
        // sets the big drawable and then reports success.
        when (type) {
            2 -> {
                setIcon(campaign.iconDrawable)
                if (mediaImageUri != null && mediaImage == null) {
                    campaign.loadImageUrlAsyncWithBlock(this)
                    return
                }
            }
            3 -> {
                setMediaImage(campaign.bigDrawable)
            }
        }
        request?.onSuccess(this)
        request = null
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        // Cancels a pending refresh so it cannot re-attach a view that is no longer shown.
        refreshJob?.cancelJob()
        refreshJob = null
        val campaign = campaign ?: return
        bidNativeHandler?.unregisterView(
            null,
            assets.getClickableViews(),
            campaign
        )
        nativeHandler?.unregisterView(
            null,
            assets.getClickableViews(),
            campaign
        )
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Rendering after destroy has no campaign to draw and throws.
        val campaign = campaign ?: throw UnsupportedOperationException()
        // Only video content schedules the delayed re-attach of the media view.
        if (mediaView != null && hasVideoContent) {
            refreshJob = CASHandler.main(restoreDelayMs) {
                refreshMediaView()
            }
        }
        // nativeHandler is used when there is no bidding handler to register with.
        bidNativeHandler?.registerView(
            view,
            assets.getClickableViews(),
            campaign
        ) ?: nativeHandler?.registerView(
            view,
            assets.getClickableViews(),
            campaign
        )
    }

    override fun onVideoAdClicked(campaign: Campaign?) {
        getListener()?.onAdClicked(this)
    }

    override fun onVideoStart() {
        getListener()?.let {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", it.logTag + ": On Video Start")
            }
        }
        // The video has started, so the scheduled re-attach is no longer needed.
        refreshJob?.cancelJob()
        refreshJob = null
    }

    override fun onFinishRedirection(campaign: Campaign, url: String) {
    }

    override fun onRedirectionFailed(campaign: Campaign, url: String) {
    }

    override fun onStartRedirection(campaign: Campaign, url: String) {
    }

    override fun onEnterFullscreen() {
    }

    override fun onExitFullscreen() {
    }
}
