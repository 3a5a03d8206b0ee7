// Stand-in for the Pangle SDK: a loaded ad's extra info.
package com.bytedance.sdk.openadsdk.api

interface PangleAd {
    fun getExtraInfo(key: String): Any?
}
