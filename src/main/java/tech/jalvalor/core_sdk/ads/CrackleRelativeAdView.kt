package tech.jalvalor.core_sdk.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ExceptionFormatter
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.AddViewCoroutine
import tech.jalvalor.core_sdk.core.AdAnalytics
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPriceCalculator
import tech.jalvalor.core_sdk.core.AdRequestValidator
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.core.ViewUtils
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class CrackleRelativeAdView : RelativeLayout {

    private var bidPrice: Double = 0.0
    internal var ad: CachedAd? = null
    private var refreshRunnable: Runnable? = null
    private val bidPending = AtomicBoolean(true)
    internal val destroyed = AtomicBoolean(false)
    private val cacheEnabled = AtomicBoolean(true)
    internal val adFormats = mutableListOf<AdFormat>()
    private var adListener: CrackleAdViewAdListener? = null
    internal var adUnitId: String = ""

    companion object {
        private val initialized = AtomicBoolean(false)
        private val DEFAULT_UTILS = DefaultUtils()
        /**
         * Shared by every CrackleRelativeAdView, so a floor recorded by one view also blocks loads
         * on the others.
         */
        private val mediationRates = Collections.synchronizedSet(mutableSetOf<Double>())
    }

    constructor(context: Context) : super(context) {
        initSdk()
    }

    /** Constructor for inflating the view from XML. */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initSdk()
    }

    /** Constructor with custom theme attributes. */
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initSdk()
    }

    /** Initializes the SDK. */
    private fun initSdk() {
        // Standard SDK Initialization
        CrackleSdk.initialize(context, ::onInitialized)
    }

    private fun onInitialized() {
        // No action needed when SDK is initialized
    }

    internal fun releaseAd() {
        try {
            val currentAd = ad
            if (currentAd != null) {
                // Move a returned creative back to the ad cache
                if (currentAd.adUnitInfo.adType != 0 && currentAd.adUnitInfo.adType != 1 && currentAd.requestId.isNotEmpty()) {
                    // A returned creative is not destroyed. The matching entry (same requestId)
                    // moves from adReturnedCacheAd back to cacheAd so it can be served again.
                    val returned = Utils.adReturnedCacheAd
                    synchronized(returned) {
                        val it = returned.iterator()
                        while (it.hasNext()) {
                            val entry = it.next()
                            if (entry.requestId == currentAd.requestId) {
                                it.remove()
                                synchronized(Utils.cacheAd) { Utils.cacheAd.add(entry) }
                                ad = null
                                removeAllViews()
                                // The early return skips destroyBannerAd, leaving the creative
                                // alive for reuse from cacheAd.
                                return
                            }
                        }
                    }
                }

                // Only the last element of ad is handed to the SSP for destruction. Any other type
                // in ad, or an empty list, skips destruction.
                val ssp: SSP? = synchronized(Utils.sspMap) { Utils.sspMap[currentAd.sspId] }
                val adView = currentAd.ad as? List<*>
                val adViewToDestroy = adView?.lastOrNull()

                if (adViewToDestroy != null) {
                    // Destroy the BannerAdView
                    ssp?.destroyBannerAd(adViewToDestroy)

                    // Remove all views from this RelativeLayout
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                        AddViewCoroutine(this@CrackleRelativeAdView)
                    }
                }

                ad = null
            }
            removeAllViews()
        } catch (e: Throwable) {
            val formattedException = ExceptionFormatter.format(e, 10)
            val joinedException = formattedException.joinToString(separator = "\n")
            ErrorLogger.log(joinedException, "DESTROY_AD_VIEW_EXCEPTION")
        }
    }

    internal fun requestAd(adRequestId: String, adUnitInfo: AdUnitInfo) {
        try {
            if (destroyed.get()) return
            // Try to use already available ad
            val available =
                AdFactory.createCachedAd(adUnitInfo, bidPrice, AdFormat.BannerFormat())
            if (available != null) {
                // Prevent Duplication of mediation
                if (AdRequestValidator.isDuplicate(adRequestId)) return

                // Destroy already available ad if any
                releaseAd()

                // Set the ad
                ad = available
                // remove from cache
                synchronized(Utils.cacheAd) {
                    Utils.cacheAd.remove(available)
                }
                // Track returned creatives so they can be reclaimed on destroy
                if (available.adUnitInfo.adType != 0 && available.adUnitInfo.adType != 1 && available.requestId.isNotEmpty()) {
                    // Kept here so releaseAd can find it by requestId and hand it back to the cache.
                    synchronized(Utils.adReturnedCacheAd) { Utils.adReturnedCacheAd.add(available) }
                }

                // Register the ad with the cache manager
                if (adFormats.isNotEmpty())
                    // Only when sizes were set. Ads from a view without formats are not
                    // registered.
                    AdCacheManager.addToCache(available.adUnitInfo)

                // Add the view to layout
                ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                    LoadAdCoroutine(this@CrackleRelativeAdView, available, adUnitInfo)
                }

                // When bidding, a further load starts under a new timestamp request id even though
                // a cached ad was just used.
                if (Utils.isBidding(adUnitInfo))
                    DEFAULT_UTILS.loadAdView(
                        context,
                        adFormats,
                        adUnitInfo,
                        System.currentTimeMillis().toString(),
                        adListener,
                        bidPrice,
                        false
                    )

                return
            }

            // Fall back to loading a new ad if no available ad was found
            DEFAULT_UTILS.loadAdView(
                context,
                adFormats,
                adUnitInfo,
                adRequestId,
                adListener,
                bidPrice,
                true,
                cacheEnabled,
                { retryAdUnitId, retryAdRequestId ->
                    if (retryAdUnitId == adUnitInfo.adUnitId && retryAdRequestId == adRequestId) {
                        // Retries for another ad unit or an older request id are ignored.
                        loadAd()
                    }
                },
                { adErrorId, adError, id ->
                    if (adErrorId == AdErrors.backfilled.adErrorId && id == adUnitId) {
                        // A backfill for this view's unit records its price as a floor, with 0.0
                        // when no price is given, and re-arms bidPending.
                        sfp(adError?.price ?: 0.0)
                    }
                }
            )
        } catch (e: Throwable) {
            val formattedException = ExceptionFormatter.format(e, 10)
            val joinedException = formattedException.joinToString(separator = "\n")
            ErrorLogger.log(joinedException, "LOAD_AD_VIEW_EXCEPTION")
        }
    }

    internal fun cancelRefresh() {
        refreshRunnable?.let { Utils.handler.removeCallbacks(it) }
    }

    /**
     * Destroys the ad view and releases all associated resources.
     *
     * This method performs the following actions:
     * - Sets internal flags to prevent further operations on this view.
     * - Cancels any pending auto-refresh requests.
     * - Unregisters the view from [tech.jalvalor.core_sdk.core.ViewUtils] visibility tracking.
     * - Calls [releaseAd] to destroy the underlying ad object from the SSP.
     *
     * This method should be called when the view is being detached from the window to
     * prevent memory leaks and ensure that no resources are wasted on a view that is no
     * longer visible.
     */
    @SuppressLint("VisibleForTests")
    fun destroy() {
        // Set first so a requestAd already in flight on another thread returns early instead of
        // attaching a new ad to a destroyed view.
        destroyed.set(true)
        cancelRefresh()
        ViewUtils.unregisterView(this)
        releaseAd()
    }

    internal fun scheduleRefresh() {
        try {
            // Make sure all Ad Formats are available to load ad
            if (adFormats.isEmpty() || ViewUtils.isHidden(this)) return

            // Build AdUnitInfo based on the first AdFormat
            val firstAdFormat = adFormats[0]
            val adUnitId = this.adUnitId
            val adUnitInfo = Utils.buildAdUnitInfo(firstAdFormat, adUnitId)

            // Early return if refresh interval is 0 (no auto-refresh needed)
            if (adUnitInfo.refreshInterval == 0) return

            // Clears any earlier runnable so at most one refresh is pending for this view.
            cancelRefresh()

            // Convert seconds to milliseconds
            val intervalMillis = adUnitInfo.refreshInterval * 1000L

            // Create the refresh runnable
            refreshRunnable = Runnable { }

            // Schedule the refresh
            Utils.handler.postDelayed(refreshRunnable!!, intervalMillis)
        } catch (e: Throwable) {
            val formattedException = ExceptionFormatter.format(e, 10)
            val joinedException = formattedException.joinToString(separator = "\n")
            ErrorLogger.log(joinedException, "AD_VIEW_REFRESH_AD_EXCEPTION")
        }
    }

    /**
     * Starts to load an ad and display it on the screen.
     */
    @SuppressLint("VisibleForTests")
    fun loadAd() {
        // Cleared so a view can load again after destroy().
        destroyed.set(false)

        // Throw exception if adFormats are empty
        if (adFormats.isEmpty())
            // setAdSizes must be called first. adFormats[0] below depends on this.
            throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))

        // Skip loading if the bid matches a recorded mediation floor price
        synchronized(mediationRates) {
            // bidPrice holds the sent bid plus 0.01, so subtracting 0.01 recovers the price given
            // to sendBidPrice, within rounding error. If that price was recorded as a floor by sfp on
            // any view, no request is made and the listener gets noFill.
            if (mediationRates.any { abs(it - (bidPrice - 0.01)) < 1e-9 }) {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
                return
            }
        }

        // Register the view for visibility & viewability tracking
        ViewUtils.registerView(this)

        // Build AdUnitInfo based on the first AdFormat
        val firstAdFormat = adFormats[0]
        val adUnitId = this.adUnitId
        val adUnitInfo = Utils.buildAdUnitInfo(firstAdFormat, adUnitId)

        // Track request count
        if (bidPending.get().not())
            // bidPending starts true, is cleared by sendBidPrice and is set again by sfp. Requests
            // are only counted after a bid was sent and before any floor arrives. For example,
            // sendBidPrice(1.20) adds 1 to requestCount and 1.20 to bidFloorSum.
            try {
                val userAdUnitDataList = Utils.userAdUnitData.list
                val currentUserAdUnitData =
                    userAdUnitDataList.firstOrNull {
                        it.adUnitId == adUnitInfo.adUnitId
                    }
                if (currentUserAdUnitData != null) {
                    currentUserAdUnitData.requestCount++
                    currentUserAdUnitData.bidFloorSum += bidPrice - 0.01
                } else {
                    userAdUnitDataList.add(
                        UserAdUnitData(
                            adUnitId = adUnitInfo.adUnitId,
                            requestCount = 1,
                            bidFloorSum = bidPrice - 0.01
                        )
                    )
                }
            } catch (e: Throwable) {
                val formattedException = ExceptionFormatter.format(e, 10)
                val joinedException = formattedException.joinToString(separator = "\n")
                ErrorLogger.log(joinedException, "LOAD_AD_BAN_MEDIATION_EXCEPTION")
            }

        // Attempt to load the ad
        requestAd(System.currentTimeMillis().toString(), adUnitInfo)

        // Track the request
        AdAnalytics.trackRequest(adUnitInfo.adUnitId)
    }

    /**
     * Call this method when the ad is about to be sent for bidding,
     * usually after applying the bid modifier.
     *
     * This method increments the bid price by 0.01.
     *
     * @param bidPrice The modified price of the ad.
     */
    fun sendBidPrice(bidPrice: Double) {
        // Marks a bid as sent, which turns on request counting in loadAd.
        bidPending.set(false)
        // Add 0.01 to the bid price
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Call this method when mediation auction lost
     */
    @SuppressLint("VisibleForTests")
    fun sendLossNotice(winBidPrice: Double) {
        // A winning price of 0.0 skips the loss stats, but the ad still goes back to the cache
        // below.
        if (winBidPrice != 0.0)
            try {
                // adFormats[0] throws when no size is set. The catch above logs it.
                val adUnitInfo = Utils.buildAdUnitInfo(
                    adFormats[0],
                    adUnitId
                )
                val userAdUnitDataList = Utils.userAdUnitData.list
                val currentUserAdUnitData =
                    userAdUnitDataList.firstOrNull {
                        it.adUnitId == adUnitInfo.adUnitId
                    }
                if (currentUserAdUnitData != null) {
                    currentUserAdUnitData.lossCount++
                    currentUserAdUnitData.lossPriceSum += winBidPrice
                } else {
                    userAdUnitDataList.add(
                        UserAdUnitData(
                            adUnitId = adUnitInfo.adUnitId,
                            lossCount = 1,
                            lossPriceSum = winBidPrice
                        )
                    )
                }
            } catch (e: Throwable) {
                val formattedException = ExceptionFormatter.format(e, 10)
                val joinedException = formattedException.joinToString(separator = "\n")
                ErrorLogger.log(joinedException, "LOAD_AD_BAN_LOSS_NOTICE_EXCEPTION")
                // If recording the stats fails, the ad is not returned to the cache.
                return
            }
        // Return the current ad to the cache, which owns it from then on
        try {
            ad?.let { synchronized(Utils.cacheAd) { Utils.cacheAd.add(it) }; ad = null }
        } catch (e: Throwable) {
            val formattedException = ExceptionFormatter.format(e, 10)
            val joinedException = formattedException.joinToString(separator = "\n")
            ErrorLogger.log(
                joinedException,
                "LOAD_AD_BAN_LOSS_NOTICE_EXCEPTION"
            )
        }
    }

    /**
     * Call this method when mediation auction win.
     */
    fun sendWinNotice() {
        try {
            // Does nothing until an ad has been attached by requestAd.
            val currentAd = ad ?: return
            val adPrice = AdPriceCalculator.calculate(
                currentAd,
                bidPrice
            )
            val adUnitInfo = Utils.buildAdUnitInfo(
                adFormats[0],
                adUnitId
            )
            val userAdUnitDataList = Utils.userAdUnitData.list
            val currentUserAdUnitData =
                userAdUnitDataList.firstOrNull {
                    it.adUnitId == adUnitInfo.adUnitId
                }
            if (currentUserAdUnitData != null) {
                currentUserAdUnitData.winCount++
                currentUserAdUnitData.winPriceSum += adPrice
            } else {
                userAdUnitDataList.add(
                    UserAdUnitData(
                        adUnitId = adUnitInfo.adUnitId,
                        winCount = 1,
                        winPriceSum = adPrice
                    )
                )
            }
        } catch (e: Throwable) {
            val formattedException = ExceptionFormatter.format(e, 10)
            val joinedException = formattedException.joinToString(separator = "\n")
            ErrorLogger.log(
                joinedException,
                "LOAD_AD_BAN_WIN_NOTICE_EXCEPTION"
            )
        }
    }

    /**
     * Sets the ad sizes for this ad view.
     *
     * @param adSizes The ad sizes to request.
     */
    fun setAdSizes(vararg adSizes: AdSize) {
        // Key order used to sort the ad formats
        val defaultOrder = AdFormat.run {
            listOf(
                LeaderboardFormat.key,
                AdaptiveFormat(0).key,
                CustomFormat(0, 0).key
            )
        }

        val ads = adSizes.map {
            when (it) {
                AdSize.BANNER -> AdFormat.BannerFormat()

                is AdSize.BANNER.CollapsibleBanner -> AdFormat.BannerFormat(
                    it.position
                )

                AdSize.LARGE -> AdFormat.LargeBannerFormat()

                is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LargeBannerFormat(
                    it.position
                )

                AdSize.RECTANGLE -> AdFormat.RectangleFormat

                AdSize.LEADERBOARD -> AdFormat.LeaderboardFormat

                is AdSize.ADAPTIVE -> AdFormat.AdaptiveFormat(it.width)

                is AdSize.ADAPTIVE.CollapsibleAdaptive -> AdFormat.AdaptiveFormat(
                    it.width,
                    it.position
                )

                is AdSize.CUSTOM -> {
                    when {
                        // Custom sizes that match a standard size use the standard format. For
                        // example, 320x100 maps to LargeBannerFormat and 300x250 to
                        // RectangleFormat.
                        it.width == 320 && it.height == 50 -> AdFormat.BannerFormat()
                        it.width == 320 && (it.height == 90 || it.height == 100) -> AdFormat.LargeBannerFormat()
                        it.width == 300 && it.height == 250 -> AdFormat.RectangleFormat
                        it.width == 728 && it.height == 90 -> AdFormat.LeaderboardFormat
                        else -> AdFormat.CustomFormat(it.width, it.height)
                    }
                }
            }
        }


        val sortedAds = ads.sortedWith(FormatComparator(defaultOrder))
        // Appends rather than replaces, so calling setAdSizes again adds more formats.
        adFormats.addAll(sortedAds)
    }

    /**
     * Sets the ad unit for this ad view.
     *
     * @param adUnitId The ad unit for this ad view.
     */
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    /**
     * Sets AdViewAdListener for Ads loaded by [CrackleRelativeAdView]
     */
    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        this.adListener = crackleAdViewAdListener
    }

    fun sfp(floorPrice: Double) {
        // Resets bidPending so the next loadAd is not counted as a bid request. bidPrice becomes
        // the floor itself, without the 0.01 added by sendBidPrice.
        bidPending.set(true)
        synchronized(mediationRates) { mediationRates.add(floorPrice) }
        bidPrice = floorPrice
    }
}
