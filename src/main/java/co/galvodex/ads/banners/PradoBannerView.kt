/*
 * A banner view that keeps the parent KPBannerView behavior but uses Prado's API manager, its own
 * Position enum and its own callback type. Each of these is translated into the parent's form
 * before it is handed on.
 */
package co.galvodex.ads.banners

import android.content.Context
import android.util.AttributeSet
import co.galvodex.sdk.Prado
import com.cymevia.sdk.ads.banner.KPBannerView

class PradoBannerView : KPBannerView {

    /**
     * Entries map onto KPBannerView.Position by ordinal, so their order must match the parent's.
     * An ordinal past the parent's last entry would throw ArrayIndexOutOfBoundsException.
     */
    enum class Position {
        CENTER,
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_CENTER
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        // Prado.apiManager is lateinit, so building this view before Prado.initialize throws; the
        // same holds for every constructor.
        apiManager = Prado.apiManager
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        apiManager = Prado.apiManager
    }

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs) {
        apiManager = Prado.apiManager
    }

    constructor(context: Context?) : super(context) {
        apiManager = Prado.apiManager
    }

    // Maps by ordinal onto the KPBannerView positions; null falls back to the first one
    fun setBannerPosition(bannerPosition: Position?) {
        super.setBannerPosition(KPBannerView.Position.values()[bannerPosition?.ordinal ?: 0])
    }

    fun setBannerCallback(callback: PradoBannerAdCallback) {
        super.setBannerAdCallback(PradoBannerAdCallbackAdapter(callback))
    }
}
