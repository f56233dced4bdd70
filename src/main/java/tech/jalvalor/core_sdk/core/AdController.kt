package tech.jalvalor.core_sdk.core

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.data.CrackleReward

/**
 * Loads and shows the full-screen ads. An ad object passes what it does with the results:
 * [loadAd]'s scrubber drops the ad it held, succeeded holds the new one, failed reports the error.
 */
object AdController {

    /** Takes a cached ad of the unit worth at least [price] out of the cache. */
    private fun claim(adUnitInfo: AdUnitInfo, price: Double): CachedAd? = synchronized(Utils.cacheAd) {
        AdFactory.create(adUnitInfo, price, AdFormat.forSizeId(adUnitInfo.sizeId))?.also { Utils.cacheAd.remove(it) }
    }

    /** Hands [callback] the cached ad of the unit worth at least [price], or null. */
    fun isReadyFor(adUnitInfo: AdUnitInfo, price: Double, callback: (CachedAd?) -> Unit) {
        callback(AdFactory.create(adUnitInfo, price, AdFormat.forSizeId(adUnitInfo.sizeId)))
    }

    /**
     * Takes a cached ad of the unit, or loads one from the SSP, at [price] or above. The ad's show
     * events will go to [listener].
     */
    fun loadAd(
        adId: String,
        price: Double,
        floorMode: AtomicBoolean,
        scrubber: () -> Unit,
        failed: (AdsError) -> Unit,
        succeeded: (CachedAd) -> Unit,
        adUnitInfo: AdUnitInfo,
        listener: CrackleAdListener?,
    ) {
        scrubber()
        val loaded: (CachedAd) -> Unit = { ad ->
            ad.listener = listener
            succeeded(ad)
        }
        claim(adUnitInfo, price)?.let { return loaded(it) }
        val ssp = Utils.ssp() ?: return failed(AdErrors.notInitialized)
        ssp.loadFullScreen(adUnitInfo, price, adId, loaded, failed)
    }

    /**
     * Shows the ad held, or else a cached one of the unit; with neither, [listener] hears that
     * there is nothing to show. The scrubber then drops the ad from its holder.
     */
    fun showAd(
        activity: Activity,
        rewardedAd: CachedAd?,
        adUnitData: AdUnitInfo,
        price: Double,
        scrubber: () -> Unit,
        listener: CrackleAdListener?,
        rewardedListener: ((CrackleReward) -> Unit)?,
    ) {
        val ad = rewardedAd ?: claim(adUnitData, price)
        val ssp = ad?.let { synchronized(Utils.sspMap) { Utils.sspMap[it.sspId] } }
        if (ad == null || ssp == null) {
            listener?.onAdFailedToShow(AdErrors.noAdToShow)
            return
        }
        ad.listener = listener
        ad.onReward = rewardedListener
        // A shown ad is spent, also where a loss notice handed it back to the cache.
        synchronized(Utils.cacheAd) { Utils.cacheAd.remove(ad) }
        scrubber()
        ssp.showFullScreen(activity, ad)
    }
}

/** Sets [ready] when the controller finds a cached ad of [adUnitInfo]. */
class ReadyCheckCallback(private val adUnitInfo: AdUnitInfo, private val ready: Ref.BooleanRef) : (CachedAd?) -> Unit {
    override fun invoke(ad: CachedAd?) {
        ready.element = ad != null && ad.adUnitInfo.adUnitId == adUnitInfo.adUnitId
    }
}
