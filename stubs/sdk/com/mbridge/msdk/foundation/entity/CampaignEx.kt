// Stand-in for the Mintegral SDK: a campaign with its video.
package com.mbridge.msdk.foundation.entity

import com.mbridge.msdk.out.Campaign

class CampaignEx : Campaign() {
    var videoUrlEncode: String? = null
    var videoResolution: String? = null
}
