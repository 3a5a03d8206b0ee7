// Stand-in for the Mintegral SDK: the listener of a media view.
package com.mbridge.msdk.out

interface OnMBMediaViewListener {
    fun onVideoAdClicked(campaign: Campaign?)
    fun onVideoStart()
    fun onStartRedirection(campaign: Campaign, url: String)
    fun onFinishRedirection(campaign: Campaign, url: String)
    fun onRedirectionFailed(campaign: Campaign, url: String)
    fun onEnterFullscreen()
    fun onExitFullscreen()
}
