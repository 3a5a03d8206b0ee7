// Stand-in for the Mintegral SDK: a bid answer that records its win and loss notices.
package com.mbridge.msdk.mbbid.out

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

open class BidResponsed(val price: String, val bidToken: String?) {
    /**
     * Records the notice instead of sending it; the context is ignored.
     */
    fun sendWinNotice(context: Context?) {
        notices.add("win:$bidToken")
    }

    fun sendLossNotice(context: Context?, code: BidLossCode) {
        notices.add("loss:${code.reason}:$bidToken")
    }

    companion object {
        /** Every notice sent, as "win:<token>" or "loss:<reason>:<token>". */
        @JvmField
        val notices: MutableList<String> = CopyOnWriteArrayList()
    }
}
