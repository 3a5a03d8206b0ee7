// Stand-in for the Mintegral SDK: the ad choices mark of a campaign.
package com.mbridge.msdk.widget

import android.content.Context
import android.view.View
import com.mbridge.msdk.out.Campaign

class MBAdChoice(context: Context) : View(context) {
    fun setCampaign(campaign: Campaign) {
        contentDescription = "Ad choices: ${campaign.appName}"
    }
}
