/*
 * Holds one interstitial. loadAd takes a cached ad, or has AdController load one at the floor set
 * with sfp. showAd passes the held ad, or a cached one, to AdController. Results come back through
 * lambdas that set or clear cachedAd and call adListener. The early answers in loadAd reach only
 * the listener that is already set.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdAnalytics
import tech.jalvalor.core_sdk.core.AdController
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.ReadyCheckCallback
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * An interstitial ad: loads like [CrackleRewardedAd], at a floor set with [sfp], without a reward.
 */
class CrackleInterstitialAd(
    internal val context: Context,
    internal val adUnitId: String?
) {
    constructor(context: Context) : this(context, null)

    companion object {
        // Shared by every interstitial, as in CrackleRewardedAd.
        internal val mediationRate = Collections.synchronizedSet(mutableSetOf<Double>())
    }

    internal var price: Double = 0.0
    internal var cachedAd: CachedAd? = null
    private val floorMode = AtomicBoolean(true)
    /**
     * Calls CrackleSdk.initialize with an empty callback and discards its result, then resolves
     * the unit from the config current at construction.
     */
    internal var adUnitInfo = CrackleSdk.initialize(context) {}.let {
        Utils.createAdUnitInfo(AdFormat.InterstitialFormat, adUnitId)
    }
    internal var adListener: CrackleAdListener? = null

    /** Checks whether an ad is available to show*/
    val isReady: Boolean
        get() = cachedAd != null || Ref.BooleanRef().let {
            // isReadyFor calls back before returning, so element is already set when read. It is
            // true only for a cached ad of the same unit id worth at least price.
            AdController.isReadyFor(adUnitInfo, price, ReadyCheckCallback(adUnitInfo, it))
            it.element
        }

    fun loadAd() {
        // A held ad answers at once, without a new load or analytics.
        cachedAd?.let {
            adListener?.onAdLoaded(loadedPrice(it))
            return
        }
        // Resolved again so that a config fetched after construction applies.
        adUnitInfo = Utils.createAdUnitInfo(AdFormat.InterstitialFormat, adUnitId)
        synchronized(mediationRate) {
            // Answers no fill when any stored floor is within 1e-9 of price less 0.01. For
            // example, with floors 1.00 and 1.01 stored and price 1.01, the floor 1.00 matches.
            if (mediationRate.any { abs(it - (price - 0.01)) < 1e-9 }) {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
                return
            }
        }
        // The current time in milliseconds serves as the request id. The scrubber drops the held
        // ad before the new result arrives.
        AdController.loadAd(
            adId = System.currentTimeMillis().toString(),
            price = price,
            floorMode = floorMode,
            scrubber = { cachedAd = null },
            failed = { adListener?.onAdFailedToLoad(it) },
            succeeded = {
                cachedAd = it
                adListener?.onAdLoaded(loadedPrice(it))
            },
            adUnitInfo = adUnitInfo,
            listener = adListener
        )
        // Tracked on every load that passes the floor check, whatever its outcome.
        AdAnalytics.trackLoad(adUnitInfo.adUnitId)
    }

    fun setListener(listener: CrackleAdListener) {
        adListener = listener
    }

    fun sfp(floorPrice: Double) {
        floorMode.set(true)
        synchronized(mediationRate) {
            mediationRate.add(floorPrice)
        }
        // The price is also the lowest eCPM that a cached ad must have to be taken.
        this.price = floorPrice
    }

    fun showAd(activity: Activity) {
        // With no reward listener, a shown interstitial hands out no reward.
        AdController.showAd(
            activity = activity,
            rewardedAd = cachedAd,
            adUnitData = adUnitInfo,
            price = price,
            scrubber = { cachedAd = null },
            listener = adListener,
            rewardedListener = null
        )
    }
}
