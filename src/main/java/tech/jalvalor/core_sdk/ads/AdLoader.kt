package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

object AdLoader {
    /**
     * Loads a banner of the unit in one of [adFormats] at [price] or above into [Utils.cacheAd].
     * With [showOnLoad] the view then takes it ([onFloorModeLoad]); under a mediation host that
     * view's load answers the listener, otherwise this load does. A failure is reported and runs
     * [onNoFill].
     */
    fun load(
        context: Context,
        adFormats: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        requestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        showOnLoad: Boolean = false,
        isRefresh: AtomicBoolean = AtomicBoolean(false),
        onFloorModeLoad: () -> Unit = {},
        onNoFill: () -> Unit = {},
    ) {
        val ssp = Utils.ssp()
        if (ssp == null) {
            listener?.onAdFailedToLoad(AdErrors.notInitialized)
            onNoFill()
            return
        }
        ssp.loadBanner(context, adUnitInfo, adFormats, price, requestId, { ad ->
            synchronized(Utils.cacheAd) { Utils.cacheAd.add(ad) }
            if (showOnLoad) onFloorModeLoad()
            if (!showOnLoad || !Utils.isMediated(adUnitInfo)) {
                listener?.onAdLoaded(loadedPrice(ad))
            }
        }) { error ->
            listener?.onAdFailedToLoad(error)
            onNoFill()
        }
    }
}
