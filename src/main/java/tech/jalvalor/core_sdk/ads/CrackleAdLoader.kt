/*
 * Loads Crackle native ads and ad views for one ad unit and manages the held ad's lifetime. loadAd
 * registers the loader, resolves a RequestWindow and routes to fetchAd or onAdFetched. These take
 * an ad from AdFetcher or fall back to AdRequestHelper with a retry callback and a refresh on
 * success. A taken ad replaces the previous one, leaves AdUtils.cachedAds and is delivered on the
 * main thread. destroy clears isActive, cancels the refresh, unregisters and releases the ad.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFetcher
import tech.jalvalor.core_sdk.core.AdLoaderRegistry
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.core.AdSizeConfig
import tech.jalvalor.core_sdk.core.AdUtils
import tech.jalvalor.core_sdk.core.AdValidator
import tech.jalvalor.core_sdk.core.LoadedAd
import tech.jalvalor.core_sdk.core.RequestWindow
import tech.jalvalor.core_sdk.core.SessionTimer
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Primary entry point for loading Crackle ads.
 *
 * Loads native ads and, when a [CrackleAdView] callback is registered, ad views.
 */
class CrackleAdLoader(
    private val context: Context,
    private val adSizes: ArrayList<AdSizeConfig>,
    private val adUnitId: String,
    private val nativeAdCallback: ((CrackleNativeAd) -> Unit)?,
    private val adViewCallback: ((CrackleAdView) -> Unit)?,
    private val listener: CrackleAdViewAdListener?
) {
    /**
     * Set on the main thread by onAdFetched when a CrackleAdView is delivered; releaseCurrentAd
     * destroys it when the held ad is not a native ad.
     */
    private var bannerView: CrackleAdView? = null
    private var loadedAd: LoadedAd? = null
    /**
     * Kept so cancelRefresh can remove the pending post; it is not cleared after removal.
     */
    private var refreshRunnable: Runnable? = null
    /**
     * Passed to each fallback request; destroy sets it false and loadAd sets it true again.
     */
    private val isActive = AtomicBoolean(true)
    /**
     * Read by AdFetcher.fetch and AdRequestHelper.requestAd, so setFloorPrice affects only fetches
     * made after it.
     */
    private var floorPrice = 0.0


    // ── Loading ────────────────────────────────────────────────────────────────

    fun loadAd() {
        // Set again so a destroyed loader can load again.
        isActive.set(true)
        // Builder.build rejects a missing native callback, so for built loaders one branch always
        // runs; a loader with only an ad-view callback does nothing here.
        when {
            nativeAdCallback != null && adViewCallback != null -> {
                // Through the builder adSizes is non-empty whenever adViewCallback is set, since
                // forCrackleAdView rejects an empty size list; after sorting, index 0 is the
                // preferred size.
                val config = adSizes[0]
                val onWindow: (RequestWindow) -> Unit = { window ->
                    onAdFetched(this, nativeAdCallback, adViewCallback, window, adUnitId)
                }
                // Only a registered loader schedules refreshes. Only destroy unregisters it.
                AdLoaderRegistry.register(this)
                val window = AdUtils.resolveRequest(config, adUnitId)
                // The fetch runs synchronously on the caller's thread before the request id is
                // tracked; only delivery is posted to the main thread.
                onWindow(window)
                SessionTimer.trackRequest(window.requestId)
            }
            nativeAdCallback != null -> {
                // Native-only loading uses AdSizeConfig.N, the same fallback scheduleRefresh picks
                // when adSizes is empty.
                val config = AdSizeConfig.N
                val onWindow: (RequestWindow) -> Unit = { window ->
                    fetchAd(nativeAdCallback, window, adUnitId)
                }
                AdLoaderRegistry.register(this)
                val window = AdUtils.resolveRequest(config, adUnitId)
                onWindow(window)
                SessionTimer.trackRequest(window.requestId)
            }
        }
    }

    fun setFloorPrice(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    fun fetchAd(
        onNativeAd: (CrackleNativeAd) -> Unit,
        window: RequestWindow,
        sspParam: String
    ) {
        // A null result means no ad is available; the fallback request retries fetchAd through
        // onFetchFailed and schedules a refresh on success, and the method returns without
        // delivering anything now.
        val loaded = AdFetcher.fetch(window, floorPrice)
            ?: run {
                AdRequestHelper.requestAd(
                    context = context,
                    window = window,
                    sspParam = sspParam,
                    listener = listener,
                    floorPrice = floorPrice,
                    updateKeyInfo = true,
                    isActive = isActive,
                    onFetchFailed = {
                        fetchAd(
                            onNativeAd = onNativeAd,
                            window = window,
                            sspParam = sspParam
                        )
                    }
                ) {
                    scheduleRefresh()
                }
                return
            }

        // Discard if the sspParam is no longer valid
        if (AdValidator.isInvalid(sspParam)) return

        // Release the previous ad's resources before replacing
        releaseCurrentAd()
        // Stored before delivery, so a later release or destroy frees this ad even if the
        // main-thread callback has not run yet.
        loadedAd = loaded

        // Remove the consumed ad from the cache
        synchronized(AdUtils.cachedAds) { AdUtils.cachedAds.remove(loaded) }
        AdRegistry.register(loaded.adId)

        // Deliver the ad on the main thread
        val scope = ProcessLifecycleOwner.get().lifecycleScope
        // Only a CrackleNativeAd reaches the callback; any other ad type is still held in
        // loadedAd.
        scope.launch(Dispatchers.Main) {
            (loaded.ad as? CrackleNativeAd)?.let(onNativeAd)
        }
        // When AdUtils.shouldRequestAd allows it, a further request goes out without the retry and
        // refresh callbacks used above.
        if (AdUtils.shouldRequestAd(window)) {
            AdRequestHelper.requestAd(context, window, sspParam, listener, floorPrice)
        }
    }

    fun releaseCurrentAd() {
        try {
            val ad = loadedAd ?: return
            when (val nativeAd = ad.ad) {
                is CrackleNativeAd -> {
                    // The SSP that owns the native ad is looked up by sspKey under the sspMap
                    // lock; without a match the ad is not destroyed but loadedAd is still cleared.
                    val ssp = synchronized(AdUtils.sspMap) { AdUtils.sspMap[ad.sspKey] }
                    ssp?.destroyNativeAd(nativeAd)
                }
                else -> bannerView?.destroy()
            }
            // A Throwable thrown before this line is swallowed and leaves loadedAd set, so the
            // next release works on the same ad.
            loadedAd = null
        } catch (_: Throwable) { }
    }

    // ── Auto-refresh ───────────────────────────────────────────────────────────

    fun scheduleRefresh() {
        // A loader that was never loaded or was destroyed never schedules.
        if (!AdLoaderRegistry.isRegistered(this)) return
        val sizeConfig = adSizes.firstOrNull() ?: AdSizeConfig.N
        val window = AdUtils.resolveRequest(sizeConfig, adUnitId)
        // A refreshSeconds of 0 turns refreshing off for this window.
        if (window.refreshSeconds == 0) return

        cancelRefresh()
        // Cancelling first keeps at most one pending post; a refreshSeconds of 30 gives a 30000 ms
        // delay.
        val delay = window.refreshSeconds * 1000L
        // The scheduled tick performs no work
        refreshRunnable = Runnable { }
        AdUtils.handler.postDelayed(refreshRunnable!!, delay)
    }

    fun cancelRefresh() {
        refreshRunnable?.let { AdUtils.handler.removeCallbacks(it) }
    }

    /**
     * Stops the scheduled refresh and the requests in flight, unregisters this loader and releases
     * the currently loaded ad.
     */
    fun destroy() {
        // Cleared first so requests holding this flag see the loader as inactive before the ad is
        // released.
        isActive.set(false)
        cancelRefresh()
        // Once unregistered, scheduleRefresh schedules nothing until loadAd registers it again.
        AdLoaderRegistry.unregister(this)
        releaseCurrentAd()
    }

    // ── Builder ────────────────────────────────────────────────────────────────

    /**
     * Builder for [CrackleAdLoader].
     *
     * Configure ad sizes and callbacks, then call [build].
     */
    class Builder {
        
        private val context: Context
        private val adUnitId: String
        /**
         * Filled only by forCrackleAdView; each call appends its own sorted batch, so sizes from
         * separate calls are not sorted together.
         */
        private val adSizes : ArrayList<AdSizeConfig> = arrayListOf()
        private var nativeAdCallback: ((CrackleNativeAd) -> Unit)? = null
        private var adViewCallback: ((CrackleAdView) -> Unit)? =  null
        private var crackleListener: CrackleAdViewAdListener? = null

        /**
         * Creates a builder for the given ad unit id.
         */
        @JvmOverloads
        constructor(context: Context, adUnitId: String = "") {
            this.context = context
            // The @JvmOverloads constructor lets Java callers omit adUnitId and take the default.
            this.adUnitId = adUnitId
        }

        /**
         * Register a callback to receive a [CrackleNativeAd] ready for rendering.
         */
        fun forNativeAd(callback: (CrackleNativeAd) -> Unit): Builder {
            this.nativeAdCallback = callback
            return this
        }

        /**
         * Register a callback to receive a [CrackleAdView].
         *
         * @param adSizes One or more sizes; at least one must be provided.
         */
        fun forCrackleAdView(
            callback: (CrackleAdView) -> Unit,
            vararg adSizes: AdSize
        ): Builder {
            // An empty vararg throws with the text of R.string.banner_ad_size_txt before any state
            // changes.
            if (adSizes.isEmpty()) throw IllegalArgumentException(
                context.resources.getString(R.string.banner_ad_size_txt)
            )
            this.adViewCallback = callback
            
            // Configs whose key is at index 0, 1 or 2 here sort in that order; all others get
            // Int.MAX_VALUE and follow, keeping their given order because sortedWith is stable.
            val preferredOrder = listOf(
                AdSizeConfig.LeU.key,
                AdSizeConfig.AU(0).key,
                AdSizeConfig.CU(0, 0).key
            )
            this.adSizes.addAll(adSizes.map { size ->
                when (size) {
                    AdSize.BANNER -> AdSizeConfig.U()
                    is AdSize.BANNER.CollapsibleBanner -> AdSizeConfig.U(size.position)
                    AdSize.LARGE -> AdSizeConfig.LU()
                    is AdSize.LARGE.CollapsibleLargeBanner -> AdSizeConfig.LU(size.position)
                    AdSize.RECTANGLE -> AdSizeConfig.RU
                    AdSize.LEADERBOARD -> AdSizeConfig.LeU
                    is AdSize.ADAPTIVE -> AdSizeConfig.AU(size.width)
                    is AdSize.ADAPTIVE.CollapsibleAdaptive -> AdSizeConfig.AU(size.width, size.position)
                    is AdSize.CUSTOM -> when {
                        // Custom sizes matching a standard size map to its config: 320x50 to U(),
                        // 320x90 or 320x100 to LU(), 300x250 to RU, 728x90 to LeU; any other, such
                        // as 320x60, becomes CU(320, 60).
                        size.width == 320 && size.height == 50 -> AdSizeConfig.U()
                        size.width == 320 && (size.height == 90 || size.height == 100) -> AdSizeConfig.LU()
                        size.width == 300 && size.height == 250 -> AdSizeConfig.RU
                        size.width == 728 && size.height == 90 -> AdSizeConfig.LeU
                        else -> AdSizeConfig.CU(size.width, size.height)
                    }
            }}.sortedWith(compareBy<AdSizeConfig> { config ->
                // Sizes listed in preferredOrder come first, in that order
                preferredOrder.indexOf(config.key).let { if (it != -1) it else Int.MAX_VALUE }
            }))
            return this
        }

        /**
         * Attach a [CrackleAdViewAdListener] for ad lifecycle events.
         */
        fun withCrackleListener(crackleAdViewAdListener: CrackleAdViewAdListener) : Builder {
            this.crackleListener = crackleAdViewAdListener
            return this
        }

        /**
         * Builds the [CrackleAdLoader], initializing the SDK first.
         *
         * @throws IllegalArgumentException if no native ad callback has been registered.
         */
        fun build(): CrackleAdLoader {
            // The SDK is initialized before validation, so it starts even when build then throws
            // for a missing native callback.
            CrackleSdk.initialize(context) { }

            if (nativeAdCallback == null)
                throw IllegalArgumentException(context.resources.getString(R.string.native_ad_error_txt))

            return CrackleAdLoader(
                context = context,
                adSizes = adSizes,
                adUnitId = adUnitId,
                nativeAdCallback = nativeAdCallback,
                adViewCallback = adViewCallback,
                listener = crackleListener
            )
        }
    }

    companion object {
        @JvmField
        val adHelper = AdRequestHelper()
        @JvmField
        val sessionStarted = AtomicBoolean(false)
        @JvmField
        val initFlag = AtomicBoolean(false)

        /**
         * Same flow as fetchAd, but fetches with AdSizeConfig.U(), passes the loader's sizes to
         * each request and can deliver either a native ad or an ad view.
         */
        @JvmStatic
        fun onAdFetched(
            loader: CrackleAdLoader,
            onNativeAd: (CrackleNativeAd) -> Unit,
            onAdView: (CrackleAdView) -> Unit,
            window: RequestWindow,
            sspParam: String
        ) {
            val loaded = AdFetcher.fetch(window, loader.floorPrice, AdSizeConfig.U())
            if (loaded == null) {
                // With no ad, the fallback retries this method and refreshes the loader on
                // success, reading floor price, sizes and isActive from the loader.
                AdRequestHelper.requestAd(
                    context = loader.context,
                    adSizes = loader.adSizes,
                    window = window,
                    sspParam = sspParam,
                    listener = loader.listener,
                    floorPrice = loader.floorPrice,
                    updateKeyInfo = true,
                    isActive = loader.isActive,
                    onFetchFailed = { onAdFetched(loader, onNativeAd, onAdView, window, sspParam) },
                    onSuccess = { loader.scheduleRefresh() }
                )
                return
            }
            
            // Discard if the sspParam is no longer valid
            if (AdValidator.isInvalid(sspParam)) return

            // Release the previous ad's resources before replacing
            loader.releaseCurrentAd()
            loader.loadedAd = loaded

            // Remove the consumed ad from the cache
            synchronized(AdUtils.cachedAds) { AdUtils.cachedAds.remove(loaded) }
            AdRegistry.register(loaded.adId)

            // Deliver the ad on the main thread
            val scope = ProcessLifecycleOwner.get().lifecycleScope
            scope.launch(Dispatchers.Main) {
                when (val ad = loaded.ad) {
                    is CrackleNativeAd -> onNativeAd(ad)
                    is CrackleAdView -> {
                        // Recorded on the main thread, after loadedAd was set and before the
                        // callback receives the view.
                        loader.bannerView = ad
                        onAdView(ad)
                    }
                }
            }
            // The same follow-up request as in fetchAd, with the loader's sizes added.
            if (AdUtils.shouldRequestAd(window)) {
                AdRequestHelper.requestAd(loader.context, loader.adSizes, window, sspParam, loader.listener, loader.floorPrice)
            }
        }
    }
}
