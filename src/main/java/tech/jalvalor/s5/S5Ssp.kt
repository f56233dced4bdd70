/*
 * Adapts the bidding SDK to the core's SSP contract. init forwards the key. The load calls build
 * the SDK's ad objects, pass the price to their load, and wrap each success in a CachedAd for the
 * core. showFullScreen later dispatches on the class of the stored ad. Full-screen callbacks go
 * through one FullScreenEvents per load, which remembers the CachedAd it created. That way
 * display, click, dismissal and reward events reach whatever listener and onReward the core has
 * attached to it by then. Banner work is posted to the main thread; full-screen loads start on the
 * caller's thread.
 */
package tech.jalvalor.s5

import android.app.Activity
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.SspInitConfig
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.format.AdSize
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbSdkInitListener

/**
 * The SSP "12": serves the core SDK's ads from the bidding SDK. Banners are CrackleRtbBannerViews;
 * interstitial units load CrackleRtbInterstitialAds, rewarded and rewarded interstitial units
 * CrackleRtbRewardedAds.
 */
class S5Ssp : SSP("12") {

    /**
     * onInitialized runs only on success. A refused key is logged under S5_INIT_FAILED, and the
     * core is never called back.
     */
    override fun init(context: Context, key: String, url: String, config: SspInitConfig, onInitialized: () -> Unit) {
        CrackleRtbSdk.init(context, key, object : CrackleRtbSdkInitListener {
            override fun onInitSuccess() = onInitialized()

            override fun onInitFailed() = ErrorLogger.log("bidding SDK refused key $key", "S5_INIT_FAILED")
        })
    }

    override fun isCachingSupported() = true

    /**
     * True as soon as the loaded config lists any ad unit.
     */
    override fun isDefaultAdUnitExists() = Utils.config.adUnits.isNotEmpty()

    /**
     * Anything other than a CrackleRtbBannerView is ignored.
     */
    override fun destroyBannerAd(ad: Any) {
        (ad as? CrackleRtbBannerView)?.destroy()
    }

    override fun loadBanner(
        context: Context,
        adUnitInfo: AdUnitInfo,
        formats: List<AdFormat>,
        price: Double,
        requestId: String,
        onLoaded: (CachedAd) -> Unit,
        onFailed: (AdsError) -> Unit,
    ) {
        // The banner's WebView is made on the main thread.
        Utils.handler.post {
            val view = CrackleRtbBannerView(adUnitInfo.adUnitId, context)
            // One AdSize per requested format, in the order given.
            view.setSize(formats.map { AdSize(it.width, it.height) })
            view.setListener(object : CrackleRtbBannerViewListener {
                // The bid's cpm becomes the cached ad's AdInfo price.
                override fun onAdLoaded(adData: AdData) =
                    onLoaded(CachedAd(adUnitInfo, name, listOf(view, view), AdInfo(adData.cpm), requestId))

                override fun onAdLoadFailed(error: AdError) = onFailed(AdsError(error.code, error.message))

                // The click goes to the listener of the CrackleAdView that shows the banner.
                override fun onAdClicked() {
                    (view.parent as? CrackleAdView)?.listener?.onAdClicked()
                }
            })
            // The price goes into the bid request as its floor; CrackleRtbSdkTest sees load(5.0)
            // sent as bidFloor 5.
            view.load(price)
        }
    }

    override fun loadFullScreen(
        adUnitInfo: AdUnitInfo,
        price: Double,
        requestId: String,
        onLoaded: (CachedAd) -> Unit,
        onFailed: (AdsError) -> Unit,
    ) {
        val events = FullScreenEvents(adUnitInfo, requestId, onLoaded, onFailed)
        // Only the interstitial sizeId loads an interstitial. Every other full-screen unit,
        // rewarded or rewarded interstitial, loads a rewarded ad.
        if (adUnitInfo.sizeId == AdFormat.InterstitialFormat.sizeId) {
            // rtbAd is assigned before the listener is set and load starts, so loaded() can read
            // the lateinit field even if success is reported at once.
            CrackleRtbInterstitialAd(adUnitInfo.adUnitId).also { events.rtbAd = it }.apply {
                setListener(events)
                load(price)
            }
        } else {
            CrackleRtbRewardedAd(adUnitInfo.adUnitId).also { events.rtbAd = it }.apply {
                setListener(events)
                load(price)
            }
        }
    }

    /**
     * A CachedAd holding any other type is ignored without an error.
     */
    override fun showFullScreen(activity: Activity, ad: CachedAd) {
        when (val rtbAd = ad.ad) {
            is CrackleRtbInterstitialAd -> rtbAd.show(activity)
            is CrackleRtbRewardedAd -> rtbAd.show(activity)
        }
    }

    /** Turns a bidding SDK full-screen ad's callbacks into the core's. */
    private inner class FullScreenEvents(
        private val adUnitInfo: AdUnitInfo,
        private val requestId: String,
        private val onLoaded: (CachedAd) -> Unit,
        private val onFailed: (AdsError) -> Unit,
    ) : CrackleRtbInterstitialAdListener, CrackleRtbRewardedAdListener {
        /**
         * The SDK's ad object, kept untyped in the CachedAd so showFullScreen can dispatch on its
         * class.
         */
        lateinit var rtbAd: Any
        /**
         * Null until a load succeeds, so show callbacks that arrive earlier are dropped. Its
         * listener and onReward are read at each callback, so the core may attach them after
         * onLoaded.
         */
        private var cachedAd: CachedAd? = null

        private fun loaded(cpm: Double) {
            val ad = CachedAd(adUnitInfo, name, rtbAd, AdInfo(cpm), requestId)
            cachedAd = ad
            onLoaded(ad)
        }

        override fun onAdLoadSucceeded(adData: AdDataInterstitial) = loaded(adData.cpm)

        override fun onAdLoadSucceeded(adData: AdDataRewarded) = loaded(adData.cpm)

        override fun onAdLoadFailed(error: AdError) = onFailed(AdsError(error.code, error.message))

        /**
         * Display failures map to AdErrors.SHOW_FAILED, carrying the SDK's message.
         */
        override fun onAdFailedToDisplay(message: String) {
            cachedAd?.listener?.onAdFailedToShow(AdsError(AdErrors.SHOW_FAILED, message))
        }

        override fun onAdDisplayed() {
            cachedAd?.listener?.onAdDisplayed()
        }

        override fun onAdClicked() {
            cachedAd?.listener?.onAdClicked()
        }

        override fun onAdDismissed() {
            cachedAd?.listener?.onAdDismissed()
        }

        /**
         * The reward goes to the CachedAd's onReward, if one has been set.
         */
        override fun onUserRewarded(reward: CrackleReward) {
            cachedAd?.onReward?.invoke(reward)
        }
    }
}
