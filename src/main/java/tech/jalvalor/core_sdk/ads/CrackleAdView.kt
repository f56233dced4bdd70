/*
 * A FrameLayout that requests, shows and hands back banner ads for one ad unit, and keeps per-unit
 * load, win and loss statistics in shared Utils state. Callers set sizes with setAdSizes and an id
 * with setAdUnit, may pass a price through sendBidPrice or sfp, and then call loadAd. loadAd
 * checks the shared floor set, records statistics and passes control to loadAdWithRequestId. That
 * method either shows an ad from AdFactory on the main thread or hands off to AdLoader, whose
 * callbacks call back into it. The current ad moves between this view, Utils.cacheAd and
 * Utils.adReturnedCacheAd through releaseAd and sendLossNotice, and destroy stops refresh and
 * releases it.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ExceptionFormatter
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.AdAnalytics
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPriceCalculator
import tech.jalvalor.core_sdk.core.AdRequestValidator
import tech.jalvalor.core_sdk.core.AdTagApplier
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.core.ViewUtils
import tech.jalvalor.core_sdk.core.addViewCoroutine
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

@Suppress("SpellCheckingInspection")
class CrackleAdView : FrameLayout {
    companion object {
        val sdkInitialized = AtomicBoolean(false)

        /**
         * Floor prices passed to [sfp]
         */
        val mediationRate = Collections.synchronizedSet(mutableSetOf<Double>())
    }

    /**
     * When this is null, both AdLoader callbacks in loadAdWithRequestId return without reloading
     * or scheduling a refresh, so set it before loadAd.
     */
    internal var listener: CrackleAdViewAdListener? = null
    /**
     * Assigned only by scheduleRefresh; cancelRefresh checks isInitialized so it can run before
     * any refresh was posted.
     */
    private lateinit var runnable: Runnable
    /**
     * Starts true, is cleared by sendBidPrice and is set again by sfp; while it is false, loadAd
     * adds each load to this unit's statistics.
     */
    private val floorMode = AtomicBoolean(true)


    /**
     * Every constructor calls initSdk, so SDK initialisation is requested whether the view is
     * built in code or inflated from XML.
     */
    constructor(context: Context) : super(context) {
        initSdk()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initSdk()
    }

    constructor(
        context: Context, attrs: AttributeSet, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initSdk()
    }

    /**
     * Initialize SDK
     */
    private fun initSdk() {
        // The completion callback is empty, and nothing here waits for initialisation to finish.
        CrackleSdk.initialize(context) {}
    }

    /**
     * The price sent with requests: sendBidPrice stores the bid plus 0.01, sfp stores the floor
     * unchanged, and it stays 0.0 until either is called.
     */
    private var bidPrice = 0.0
    /**
     * The ad this view currently holds; releaseAd and sendLossNotice set it back to null when they
     * hand it to the shared caches.
     */
    internal var ad: CachedAd? = null
    /**
     * Filled by setAdSizes in sorted order; element 0 drives every createAdUnitInfo call here, and
     * loadAd throws if the list is empty.
     */
    internal val adFormats = arrayListOf<AdFormat>()
    internal var adUnitId = ""
    /**
     * Passed to AdLoader as isRefresh; no method in this class changes it.
     */
    private val refreshEnabled = AtomicBoolean(true)
    /**
     * Set by destroy and cleared by loadAd; loadAdWithRequestId and both AdLoader callbacks return
     * early while it is set.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Removes the last posted refresh callback from the shared handler, and does nothing if
     * scheduleRefresh has not run yet.
     */
    fun cancelRefresh() {
        if (::runnable.isInitialized) {
            Utils.handler.removeCallbacks(runnable)
        }
    }

    fun destroy() {
        // The flag is raised first so callbacks already in flight stop before the pending refresh
        // is removed, the view is unregistered and the ad is released. A later loadAd clears the
        // flag and registers the view again.
        destroyed.set(true)
        cancelRefresh()
        ViewUtils.unregister(this)
        releaseAd()
    }

    /**
     * For ad types other than 0 and 1 with a request id, a matching entry in adReturnedCacheAd
     * moves back to cacheAd and the method returns without destroying the ad view. Otherwise the
     * SSP found by sspId destroys the last element of the ad list. Errors are logged, not thrown.
     */
    private fun releaseAd() {
        try {
            ad?.let { cached ->
                if (cached.adUnitInfo.adType != 0 && cached.adUnitInfo.adType != 1) {
                    if (cached.requestId.isNotEmpty()) {
                        // Holds adReturnedCacheAd while taking cacheAd; keeping this lock order
                        // wherever both are held avoids deadlock.
                        synchronized(Utils.adReturnedCacheAd) {
                            val iterator = Utils.adReturnedCacheAd.iterator()
                            while (iterator.hasNext()) {
                                val element = iterator.next()
                                if (element.requestId == cached.requestId) {
                                    // Removing through the iterator lets the entry leave the set
                                    // during iteration without a ConcurrentModificationException.
                                    iterator.remove()
                                    synchronized(Utils.cacheAd) {
                                        Utils.cacheAd.add(element)
                                    }
                                    ad = null
                                    removeAllViews()
                                    // Returning here skips the SSP destroy below, so the ad view
                                    // goes back to the cache intact.
                                    return
                                }
                            }
                        }
                    }
                }
                val ssp = synchronized(Utils.sspMap) {
                    Utils.sspMap[cached.sspId]
                }
                // addAdView shows the first element of the list, while this destroys the last; for
                // a one-element list they are the same view. A non-list payload or an empty list
                // destroys nothing, but ad is still cleared.
                val mAdView = (cached.ad as? List<*>)?.lastOrNull()
                if (mAdView != null) {
                    ssp?.destroyBannerAd(mAdView)
                    addViewCoroutine()
                }
                ad = null
            }
            // Reached when ad was null too, so the container is emptied on every path that does
            // not throw.
            removeAllViews()
        } catch (th: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(th, 10).joinToString("\n"), "DESTROY_AD_VIEW_EXCEPTION"
            )
        }
    }

    /**
     * Called from the main-thread launch in loadAdWithRequestId. It shows the first element of the
     * ad list when that element is a ViewGroup, detaching it from any earlier parent first.
     */
    private fun CoroutineScope.addAdView(cacheAd: CachedAd) {
        try {
            removeAllViews()
            val view = (cacheAd.ad as? List<*>)?.firstOrNull() as? ViewGroup
            if (view != null) {
                (view.parent as? ViewGroup)?.removeView(view)
                // The tag is applied to this container, not to the ad view itself.
                if (Utils.config.adTagEnabled) {
                    // these SSPs get no tag
                    cacheAd.sspId.takeIf { it != "3" && it != "14" && it != "10" }?.let { sspId ->
                        AdTagApplier.applyTag(this@CrackleAdView, context, sspId)
                    }
                }
                // The ad view's existing FrameLayout params are reused; otherwise it is wrapped in
                // WRAP_CONTENT. Both cases are centred. The container keeps its own params.
                val params = (view.layoutParams as? FrameLayout.LayoutParams)?.apply {
                    gravity = Gravity.CENTER
                } ?: FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                view.layoutParams = params
                addView(view)
            } else {
                // An empty placeholder is added when the payload is not a view group.
                addView(FrameLayout(context))
            }
        } catch (th: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(th, 10).joinToString("\n"), "ADD_AD_VIEW_EXCEPTION"
            )
        }
    }

    /**
     * Skips when no formats are set, when ViewUtils reports the view hidden, or when the interval
     * is 0. Otherwise it cancels the earlier callback before posting, so at most one is queued.
     * Example: refreshInterval 30 gives a delay of 30000 ms.
     */
    fun scheduleRefresh() {
        try {
            if (adFormats.isEmpty() || ViewUtils.isHidden(this)) return
            val info = Utils.createAdUnitInfo(adFormats[0], adUnitId)
            if (info.refreshInterval == 0) return
            cancelRefresh()
            val delay = info.refreshInterval * 1000L // seconds to millis
            runnable = Runnable { }
            Utils.handler.postDelayed(runnable, delay)
        } catch (th: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(th, 10).joinToString("\n"),
                "AD_VIEW_REFRESH_AD_EXCEPTION"
            )
        }
    }

    /**
     * Loads an ad for the configured ad unit and sizes
     */
    fun loadAd() {
        // Cleared first so that a view destroyed earlier can load again.
        destroyed.set(false)
        // Failing here guarantees that adFormats[0] exists below.
        if (adFormats.isEmpty()) throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))
        synchronized(mediationRate) {
            // This set lives in the companion, so a floor passed to sfp on any view blocks later
            // loads on every view. Subtracting 0.01 undoes the 0.01 that sendBidPrice adds:
            // sendBidPrice(1.50) stores 1.51, and this checks for 1.50, within rounding error.
            if (mediationRate.any { abs(it - (bidPrice - 0.01)) < 1e-9 }) {
                // Reports no fill and returns before registering or requesting, and no statistics
                // are recorded.
                listener?.onAdFailedToLoad(AdErrors.noFill)
                return
            }
        }
        // Registered with ViewUtils here and unregistered in destroy.
        ViewUtils.register(this)
        val info = Utils.createAdUnitInfo(adFormats[0], adUnitId)
        // A load is counted only after sendBidPrice, using the bid without the 0.01 margin: a bid
        // of 2.00 is stored as 2.01 and adds 2.00 to loadPriceSum.
        if (!floorMode.get()) {
            try {
                // Looks up this unit's entry by id; if there is none, a new entry with a count of
                // 1 is added.
                val data = Utils.userAdUnitData.units.firstOrNull { it.adUnitId == info.adUnitId }
                if (data != null) {
                    data.loadCount = data.loadCount + 1
                    data.loadPriceSum = bidPrice - 0.01 + data.loadPriceSum
                } else {
                    Utils.userAdUnitData.units.add(
                        UserAdUnitData(
                            info.adUnitId, loadCount = 1, loadPriceSum = bidPrice - 0.01
                        )
                    )
                }
            } catch (th: Throwable) {
                ErrorLogger.log(
                    ExceptionFormatter.format(th, 10).joinToString("\n"),
                    "LOAD_AD_BAN_MEDIATION_EXCEPTION"
                )
            }
        }
        // The current time in milliseconds serves as the request id, which isDuplicate later
        // checks.
        loadAdWithRequestId(System.currentTimeMillis().toString(), info)
        // Runs whatever the request's outcome, because loadAdWithRequestId logs its own
        // exceptions.
        AdAnalytics.trackLoad(info.adUnitId)
    }

    /**
     * If AdFactory returns an ad, it replaces the current one and is shown. If not, AdLoader
     * fetches one; its onFloorModeLoad callback calls this method again with a fresh AdUnitInfo
     * and the same id, and onNoFill schedules a refresh.
     */
    private fun loadAdWithRequestId(
        adRequestId: String, adUnitInfo: AdUnitInfo
    ) {
        try {
            if (destroyed.get()) return
            // The factory and the mediated AdLoader call below share this copy of the price.
            val price = bidPrice
            val ad = AdFactory.create(adUnitInfo, price, AdFormat.BannerFormat())
            if (ad != null) {
                // A duplicate id returns early, leaving the factory ad unused and the current ad
                // untouched.
                if (AdRequestValidator.isDuplicate(adRequestId)) {
                    return
                }
                // The previous ad is handed back before the new one is stored, because releaseAd
                // acts on this.ad.
                releaseAd()
                this.ad = ad
                synchronized(Utils.cacheAd) {
                    // Taken out of the shared cacheAd pool; releaseAd or sendLossNotice put it
                    // back.
                    Utils.cacheAd.remove(ad)
                }
                if (ad.adUnitInfo.adType != 0 && ad.adUnitInfo.adType != 1) {
                    if (ad.requestId.isNotEmpty()) {
                        synchronized(Utils.adReturnedCacheAd) {
                            Utils.adReturnedCacheAd.add(ad)
                        }
                    }
                }
                if (adFormats.isNotEmpty()) {
                    AdCacheManager.add(ad.adUnitInfo)
                }
                // Views must be added on the main thread; using the process-wide lifecycle scope
                // means the launch is not tied to this view's attachment.
                ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                    addAdView(ad)
                }
                // A mediated unit also starts an AdLoader request after showing the factory ad,
                // with a new time-based id and the copied price.
                if (Utils.isMediated(adUnitInfo)) {
                    AdLoader.load(
                        context, adFormats, adUnitInfo, System.currentTimeMillis().toString(), this.listener, price
                    )
                }
            } else {
                AdLoader.load(
                    context,
                    adFormats,
                    adUnitInfo,
                    adRequestId,
                    this.listener,
                    bidPrice,
                    true,
                    isRefresh = refreshEnabled,
                    onFloorModeLoad = {

                        if (destroyed.get()) return@load
                        if (listener == null) return@load
                        val currentInfo = Utils.createAdUnitInfo(adFormats[0], adUnitId)
                        loadAdWithRequestId(adRequestId, currentInfo)
                    },
                    onNoFill = {
                        if (destroyed.get()) return@load
                        if (listener == null) return@load
                        scheduleRefresh()
                    })
            }
        } catch (th: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(th, 10).joinToString("\n"), "LOAD_AD_VIEW_EXCEPTION"
            )
        }
    }

    /**
     * Adds a 0.01 margin and leaves floor mode, so the next loadAd records statistics and checks
     * the floor set for this bid.
     */
    fun sendBidPrice(bidPrice: Double) {
        floorMode.set(false)
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Counts a loss at the winning price for this unit, then returns the held ad to cacheAd and
     * clears this.ad; the views already in the container stay.
     */
    fun sendLossNotice(winBidPrice: Double) {
        // A winning price of 0.0 skips the loss statistics, but the ad still goes back to the
        // shared cache, which owns it from then on. If recording the statistics throws, the
        // method returns before that happens.
        if (winBidPrice != 0.0) {
            try {
                val adUnitInfo = Utils.createAdUnitInfo(adFormats[0], adUnitId)
                val data = Utils.userAdUnitData.units.firstOrNull { it.adUnitId == adUnitInfo.adUnitId }
                if (data != null) {
                    data.lossCount = data.lossCount + 1
                    data.lossPriceSum = data.lossPriceSum + winBidPrice
                } else
                    Utils.userAdUnitData.units.add(
                        UserAdUnitData(
                            adUnitInfo.adUnitId, lossCount = 1, lossPriceSum = winBidPrice
                        )
                    )
            } catch (th: Throwable) {
                ErrorLogger.log(
                    ExceptionFormatter.format(th, 10).joinToString("\n"),
                    "LOAD_AD_BAN_LOSS_NOTICE_EXCEPTION"
                )
                return
            }
        }
        try {
            ad?.let { cached ->
                synchronized(Utils.cacheAd) {
                    Utils.cacheAd.add(cached)
                }
                ad = null
            }
        } catch (th: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(th, 10).joinToString("\n"),
                "LOAD_AD_BAN_LOSS_NOTICE_EXCEPTION"
            )
        }
    }

    /**
     * Adds one win, at the price AdPriceCalculator gives for the held ad, to this unit's
     * statistics. Nothing is recorded when no ad is held, and the ad stays with the view.
     */
    fun sendWinNotice() {
        try {
            ad?.let { cached ->
                val winPrice = AdPriceCalculator.calculate(cached, bidPrice)
                val adUnitInfo = Utils.createAdUnitInfo(adFormats[0], adUnitId)
                val data = Utils.userAdUnitData.units.firstOrNull { it.adUnitId == adUnitInfo.adUnitId }
                if (data != null) {
                    data.winCount = data.winCount + 1
                    data.winPriceSum = data.winPriceSum + winPrice
                } else
                    Utils.userAdUnitData.units.add(
                        UserAdUnitData(
                            adUnitInfo.adUnitId, winCount = 1, winPriceSum = winPrice
                        )
                    )
            }
        } catch (th: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(th, 10).joinToString("\n"),
                "LOAD_AD_BAN_WIN_NOTICE_EXCEPTION"
            )

        }
    }

    /**
     * Maps each AdSize to an AdFormat. A CUSTOM size that matches a standard size becomes that
     * format: 320x100 becomes LargeBannerFormat and 300x250 becomes RectangleFormat, while 320x60
     * stays CustomFormat(320, 60).
     */
    fun setAdSizes(vararg adSizes: AdSize) {
        val adFormats = adSizes.map { adSize ->
            when (adSize) {
                AdSize.BANNER -> AdFormat.BannerFormat()
                is AdSize.BANNER.CollapsibleBanner -> AdFormat.BannerFormat(adSize.position)
                AdSize.LARGE -> AdFormat.LargeBannerFormat()
                is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LargeBannerFormat(adSize.position)
                AdSize.RECTANGLE -> AdFormat.RectangleFormat
                AdSize.LEADERBOARD -> AdFormat.LeaderboardFormat
                is AdSize.ADAPTIVE -> AdFormat.AdaptiveFormat(adSize.width)
                is AdSize.ADAPTIVE.CollapsibleAdaptive -> AdFormat.AdaptiveFormat(
                    adSize.width, adSize.position
                )

                is AdSize.CUSTOM -> when {
                    adSize.width == 320 && adSize.height == 50 -> AdFormat.BannerFormat()
                    adSize.width == 320 && (adSize.height == 90 || adSize.height == 100) -> AdFormat.LargeBannerFormat()
                    adSize.width == 300 && adSize.height == 250 -> AdFormat.RectangleFormat
                    adSize.width == 728 && adSize.height == 90 -> AdFormat.LeaderboardFormat

                    else -> AdFormat.CustomFormat(adSize.width, adSize.height)
                }
            }
        }

        // Order the formats using the size ids of the leaderboard, adaptive and custom formats
        val comparator = AdFormatComparator(
            listOf(
                AdFormat.LeaderboardFormat.sizeId,
                AdFormat.AdaptiveFormat(0).sizeId,
                AdFormat.CustomFormat(0, 0).sizeId
            )
        )
        val sortedAdFormats = adFormats.sortedWith(comparator)

        // addAll appends, so formats from earlier calls stay ahead of these, and loads keep using
        // the first one ever added.
        this.adFormats.addAll(sortedAdFormats)
    }


    /**
     * Read at each createAdUnitInfo call, so a change applies to the next load, refresh or notice.
     */
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        listener = crackleAdViewAdListener
    }

    /**
     * Returns to floor mode and stores the floor unchanged as bidPrice. Example: sfp(1.20) sets
     * bidPrice to 1.20, so a later loadAd looks for 1.19 in the set and proceeds unless 1.19 was
     * passed as a floor earlier.
     */
    fun sfp(floorPrice: Double) {
        floorMode.set(true)
        synchronized(mediationRate) {
            mediationRate.add(floorPrice)
        }
        bidPrice = floorPrice
    }
}
