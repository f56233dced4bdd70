/*
 * Checks that the network adapter's init brings up the core SDK. The config must come from
 * StandIn.url, its three ad units must be registered and SSP "12" must be the only SSP. A later
 * initialize callback must run at once. The test then awaits background work: a single cached
 * rewarded ad, an error report and an analytics hit.
 */
package tech.jalvalor.core_sdk

import android.webkit.WebView
import com.ironsource.adapters.custom.crackletech.CrackleTechCustomAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.core.AdAnalytics
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.core.AdapterReporter
import tech.jalvalor.testsupport.StandIn
import tech.jalvalor.testsupport.await

@RunWith(RobolectricTestRunner::class)
class CrackleSdkStartTest {

    @Test
    fun adapterInitStartsTheSdkThatThenCachesAndReports() {
        val app = StandIn.configureApp()
        var inits = 0
        CrackleTechCustomAdapter().init(AdData(emptyMap()), app, object : NetworkInitializationListener {
            override fun onInitSuccess() { inits++ }
            override fun onInitFailed(errorCode: Int, errorMessage: String?) {}
        })
        // Waits for the first success.
        await { inits == 1 }
        assertEquals(StandIn.url, Utils.config.baseUrl)
        assertEquals(listOf("home-banner", "level-interstitial", "bonus-rewarded"), Utils.config.adUnits.map { it.adUnitId })
        // "12" is the id S5Ssp passes to the core.
        assertEquals(setOf("12"), Utils.sspMap.keys)

        // Once an SSP is ready, a callback runs at once.
        var ran = false
        CrackleSdk.initialize(app) { ran = true }
        assertTrue(ran)

        // The unit configured with count 1 is cached after its delay; the others are not.
        await { synchronized(Utils.cacheAd) { Utils.cacheAd.isNotEmpty() } }
        // single() also fails the test if more than one ad was cached.
        assertEquals("bonus-rewarded", Utils.cacheAd.single().adUnitInfo.adUnitId)

        AdapterReporter.report("adapter failure", "adapter=s2&av=1.1.3.0")
        AdAnalytics.trackLoad("home-banner")
        // Reports are sent asynchronously, so the test waits for the hits before reading the last
        // body.
        await { StandIn.hits("/sdk/error").any { it.getString("body").contains("adapter failure") } }
        val error = StandIn.hits("/sdk/error").last().getString("body")
        assertTrue(error, error.contains("\"mediation\":\"2\"") && error.contains("\"sdkVersion\":\"1.1.3\""))
        await { StandIn.hits("/sdk/analytics").any { it.getString("body").contains("home-banner") } }
    }

    @Test
    fun initWebViewForAdsConfiguresTheWebView() {
        val view = WebView(StandIn.configureApp())
        // initWebViewForAds must enable JavaScript and DOM storage and let media play without a
        // user gesture.
        CrackleSdk.initWebViewForAds(view)
        assertTrue(view.settings.javaScriptEnabled && view.settings.domStorageEnabled)
        assertTrue(!view.settings.mediaPlaybackRequiresUserGesture)
    }
}
