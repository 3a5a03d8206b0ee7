// Stand-in for the Mintegral SDK: a bid answer with its creative id.
package com.mbridge.msdk.mbbid.common

import com.mbridge.msdk.mbbid.out.BidResponsed

class BidResponsedEx(price: String, bidToken: String?, val cid: String?) : BidResponsed(price, bidToken)
