/*
 * Wraps one rewarded ad unit for a bidding flow. The caller sets a price with sendBidPrice or sfp,
 * calls loadAd, reports the auction outcome with sendWinNotice or sendLossNotice, then calls
 * showAd. Price and floorMode are the state these calls share, and loadAd and showAd pass them to
 * AdController along with scrubber and callback objects built around this instance. Load, win and
 * loss counts and price sums accumulate per ad unit id in Utils.userAdUnitData, while floors from
 * sfp go into one set shared by every instance.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ExceptionFormatter
import tech.jalvalor.core_sdk.core.AdAnalytics
import tech.jalvalor.core_sdk.core.AdController
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPriceCalculator
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.ReadyCheckCallback
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class CrackleRewardedAd(
    internal val context: Context,
    internal val adUnitId: String?
) {
    constructor(context: Context) : this(context, null)

    companion object {
        internal val initialized = AtomicBoolean(false)
        // Shared by all CrackleRewardedAd instances, so a floor registered by one instance can
        // make another instance's loadAd report no fill.
        internal val mediationRate = Collections.synchronizedSet(mutableSetOf<Double>())
    }

    /**
     * Holds the bid plus 0.01 after sendBidPrice, or the floor itself after sfp; it stays 0.0 if
     * neither was called.
     */
    internal var price: Double = 0.0
    internal var cachedAd: CachedAd? = null
    /**
     * Starts true, so no load stats are kept until sendBidPrice clears it; AdController.loadAd
     * receives this same AtomicBoolean object, not a copy of its value.
     */
    internal val floorMode = AtomicBoolean(true)
    /**
     * CrackleSdk.initialize runs on every construction with an empty callback; its result is
     * discarded.
     */
    internal var adUnitInfo = CrackleSdk.initialize(context,
        ::onInitialized
    ).let {
        Utils.createAdUnitInfo(AdFormat.RewardedFormat, adUnitId)
    }
    internal var adListener: CrackleAdListener? = null
    internal var rewardListener: CrackleUserRewardListener? = null

    /** Checks whether an ad is available to show*/
    val isReady: Boolean
        get() {
            // A cached ad short-circuits to true. Otherwise a BooleanRef that starts false is
            // handed to ReadyCheckCallback and read right after isReadyFor returns, so the answer
            // is true only if the callback set it before that return.
            return cachedAd != null || adUnitInfo.run {
                Ref.BooleanRef().let {
                    AdController.isReadyFor(
                        this,
                        price,
                        ReadyCheckCallback(this, it)
                    )
                    it.element
                }
            }
        }

    /** Loads the ad for given price*/
    fun loadAd() {
        // A cached ad is reported as loaded again without a new request, with its eCpm only when
        // the config enables eCpm, otherwise 0.0.
        cachedAd?.let {
            adListener?.onAdLoaded(if (Utils.config.ecpmEnabled) it.adInfo.eCpm else 0.0)
            return
        }
        // Rebuilt on each load, so the stats recorded after this point key on the fresh info's
        // adUnitId.
        adUnitInfo = Utils.createAdUnitInfo(AdFormat.RewardedFormat, adUnitId)
        // A bid equal to a registered floor price is reported as no fill
        synchronized(mediationRate) {
            // Equality against price minus 0.01, within rounding error. Example: after sfp(2.0) the
            // lookup is for 1.99, so it matches only if 1.99 was registered as a floor earlier.
            val floorMatch = mediationRate.any { abs(it - (price - 0.01)) < 1e-9 }
            if (floorMatch) {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
                return
            }
        }
        // Only bid-driven loads are counted, and price minus 0.01 recovers the bid. Example:
        // sendBidPrice(1.5) stores 1.51, so 1.5 (up to float rounding) is added to loadPriceSum
        // and loadCount rises by 1, or a new entry starts at count 1.
        if (!floorMode.get()) {
            try {
                val existingAdUnitData = Utils.userAdUnitData.units.firstOrNull { it.adUnitId == adUnitInfo.adUnitId }
                if (existingAdUnitData != null) {
                    existingAdUnitData.loadCount += 1
                    existingAdUnitData.loadPriceSum += price - 0.01
                } else {
                    Utils.userAdUnitData.units.add(
                        UserAdUnitData(
                            adUnitId = adUnitInfo.adUnitId,
                            loadCount = 1,
                            loadPriceSum = price - 0.01
                        )
                    )
                }
            } catch (e: Throwable) {
                // A failure while updating stats is logged, and the load still goes ahead.
                ErrorLogger.log(
                    ExceptionFormatter.format(e, 10).joinToString("\n"),
                    "LOAD_AD_REW_MEDIATION_EXCEPTION"
                )
            }
        }
        AdController.loadAd(
            adId = System.currentTimeMillis().toString(),
            price = price,
            floorMode = floorMode,
            scrubber = RewardedLoadScrubber(this),
            failed = RewardedLoadFailedCallback(this),
            succeeded = RewardedLoadSucceededCallback(this),
            adUnitInfo = adUnitInfo,
            listener = adListener
        )
        AdAnalytics.trackLoad(adUnitInfo.adUnitId)
    }

    /** Sends the bid price*/
    fun sendBidPrice(bidPrice: Double) {
        // Example: a bid of 2.0 stores 2.01, and loadAd then looks for 2.00 in the floor set, so a
        // bid equal to any floor already passed to sfp ends in no fill.
        floorMode.set(false)
        this.price = bidPrice + 0.01
    }

    /** Sends loss notice*/
    fun sendLossNotice(winBidPrice: Double) {
        try {
            // A zero winning price skips the stats but still falls through to caching the ad
            // below.
            if (winBidPrice != 0.0) {
                val existingAdUnitData = Utils.userAdUnitData.units.firstOrNull { it.adUnitId == adUnitInfo.adUnitId }
                if (existingAdUnitData != null) {
                    existingAdUnitData.lossCount += 1
                    existingAdUnitData.lossPriceSum += winBidPrice
                } else
                    try {
                        Utils.userAdUnitData.units.add(
                            UserAdUnitData(
                                adUnitId = adUnitInfo.adUnitId,
                                lossCount = 1,
                                lossPriceSum = winBidPrice
                            )
                        )
                    } catch (e: Throwable) {
                        ErrorLogger.log(
                            ExceptionFormatter.format(e, 10)
                                .joinToString("\n"),
                            "LOAD_AD_REW_LOSS_NOTICE_EXCEPTION"
                        )
                        // Returning here or from the outer catch leaves cachedAd out of
                        // Utils.cacheAd when the stats update throws.
                        return
                    }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(e, 10).joinToString("\n"),
                "LOAD_AD_REW_LOSS_NOTICE_EXCEPTION"
            )
            return
        }
        try {
            cachedAd?.let {
                // The losing ad goes into the shared Utils.cacheAd under that collection's lock;
                // when there is no cached ad, nothing is added.
                synchronized(Utils.cacheAd) {
                    Utils.cacheAd.add(it)
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(e, 10).joinToString("\n"),
                "LOAD_AD_REW_LOSS_NOTICE_EXCEPTION"
            )
        }
    }

    /** Sends Win notice*/
    fun sendWinNotice() {
        try {
            cachedAd?.let {
                // Nothing is recorded without a cached ad; the amount added to winPriceSum comes
                // from AdPriceCalculator applied to the ad and the current price.
                val adPrice = AdPriceCalculator.calculate(it, price)
                val existingAdUnitData = Utils.userAdUnitData.units.firstOrNull { it.adUnitId == adUnitInfo.adUnitId }
                if (existingAdUnitData != null) {
                    existingAdUnitData.winCount += 1
                    existingAdUnitData.winPriceSum += adPrice
                } else {
                    Utils.userAdUnitData.units.add(
                        UserAdUnitData(
                            adUnitId = adUnitInfo.adUnitId,
                            winCount = 1,
                            winPriceSum = adPrice
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(e, 10).joinToString("\n"),
                "LOAD_AD_REW_WIN_NOTICE_EXCEPTION"
            )
        }
    }

    fun setListener(listener: CrackleAdListener) {
        adListener = listener
    }

    fun setRewardedListener(listener: CrackleUserRewardListener) {
        rewardListener = listener
    }

    private fun onInitialized() {}

    /**
     * Sets floor mode, so the next loadAd records no load stats, and adds the floor to the
     * class-wide set; price becomes the floor with no 0.01 added.
     */
    fun sfp(floorPrice: Double) {
        floorMode.set(true)
        synchronized(mediationRate) {
            mediationRate.add(floorPrice)
        }
        this.price = floorPrice
    }

    fun showAd(activity: Activity) {
        // cachedAd is passed even when it is null, together with the current price.
        AdController.showAd(
            activity = activity,
            rewardedAd = cachedAd,
            adUnitData = adUnitInfo,
            price = price,
            scrubber = RewardedShowScrubber(this),
            listener = adListener,
            rewardedListener = RewardedShowCallback(activity, this)
        )
    }
}
