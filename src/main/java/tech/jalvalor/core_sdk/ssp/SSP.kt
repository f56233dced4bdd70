package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.SspInitConfig

/**
 * A supply-side platform that the SDK loads ads from. Load answers come on the main thread.
 */
abstract class SSP(val name: String) {

    /** Initialises the SSP with its [key]; [onInitialized] runs once it can serve. */
    abstract fun init(context: Context, key: String, url: String, config: SspInitConfig, onInitialized: () -> Unit)

    abstract fun isCachingSupported(): Boolean

    abstract fun isDefaultAdUnitExists(): Boolean

    /** SSPs that measure ads in the app's own WebViews register them here. */
    open fun registerWebView(view: WebView) {}

    /** Ends a banner; [ad] is the last element of its [CachedAd.ad]. */
    abstract fun destroyBannerAd(ad: Any)

    /** Loads a banner in one of [formats] whose price is at least [price]. */
    abstract fun loadBanner(
        context: Context,
        adUnitInfo: AdUnitInfo,
        formats: List<AdFormat>,
        price: Double,
        requestId: String,
        onLoaded: (CachedAd) -> Unit,
        onFailed: (AdsError) -> Unit,
    )

    /** Loads an interstitial or rewarded ad, as the unit's format says, at [price] or above. */
    abstract fun loadFullScreen(
        adUnitInfo: AdUnitInfo,
        price: Double,
        requestId: String,
        onLoaded: (CachedAd) -> Unit,
        onFailed: (AdsError) -> Unit,
    )

    /** Shows a loaded full-screen ad; its events go to [CachedAd.listener] and [CachedAd.onReward]. */
    abstract fun showFullScreen(activity: Activity, ad: CachedAd)
}
