/*
 * Drives the mediation adapters as the host would, through loadAd, isAdAvailable, showAd and
 * destroyAd, against the app StandIn.configureApp returns. Every host callback is recorded as a
 * string in one shared list, so each test asserts the exact event sequence, error types and codes
 * included. setUp initializes the network adapter and waits for success before building an
 * activity. Tests that load then use await until the first events appear.
 */
package com.ironsource.adapters.custom.crackletech

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.mraid.MraidController
import tech.jalvalor.testsupport.StandIn
import tech.jalvalor.testsupport.await
import tech.jalvalor.testsupport.findView
import tech.jalvalor.testsupport.playShownAd

/** The adapters driven as the mediation host drives them. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    /**
     * Synchronized because adapter callbacks may arrive on other threads while await polls the
     * list.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * One Host serves as banner, interstitial and rewarded listener, so all tests record into the
     * same list.
     */
    private val host = Host(events)
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        val app = StandIn.configureApp()
        var ready = false
        // The adapter's init must report success before any test runs; await polls the flag it
        // sets.
        CrackleTechCustomAdapter().init(AdData(emptyMap()), app, object : NetworkInitializationListener {
            override fun onInitSuccess() { ready = true }
            override fun onInitFailed(errorCode: Int, errorMessage: String?) {}
        })
        await { ready }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * The ad unit and floor travel as string entries of the host's AdData, which is how the
     * adapters read them.
     */
    private fun config(adUnitId: String, floorPrice: String) =
        AdData(mapOf("adUnitId" to adUnitId, "floorPrice" to floorPrice))

    @Test
    fun bannerLoadsShowsTheBidAndReportsTheClick() {
        val banner = CrackleTechCustomBanner(NetworkSettings())
        // A floor of 50 still gets a bid, so the only event is a load success.
        banner.loadAd(config("home-banner", "50"), activity, ISBannerSize.BANNER, host)
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        // The WebView may be added after loaded is reported, so its presence is awaited
        // separately.
        await { findView(banner.adView, WebView::class.java) != null }
        val webView = findView(banner.adView, WebView::class.java)!!
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Blue banner"))
        (shadowOf(webView).getJavascriptInterface(MraidController.BRIDGE) as MraidController.Bridge)
            .open("https://example.com/blue")
        // Calling open on the bridge registered in the WebView counts as a click in the creative,
        // reported to the host as clicked.
        await { "clicked" in events }
        banner.destroyAd(config("home-banner", "50"))
        // destroyAd removes the rendered ad from adView.
        assertEquals(0, banner.adView.childCount)
    }

    @Test
    fun aFloorAboveEveryCampaignIsNoFill() {
        CrackleTechCustomBanner(NetworkSettings())
            .loadAd(config("home-banner", "500"), activity, ISBannerSize.RECTANGLE, host)
        val interstitial = CrackleTechCustomInterstitial(NetworkSettings())
        interstitial.loadAd(config("level-interstitial", "900"), activity, host)
        // Both loads run at once. The await holds until both fail, each as no fill with code 204,
        // since floors of 500 and 900 are above every campaign.
        await { events.size == 2 }
        assertEquals(listOf("failed:ADAPTER_ERROR_TYPE_NO_FILL:204", "failed:ADAPTER_ERROR_TYPE_NO_FILL:204"), events)
        // A failed load leaves nothing available to show.
        assertFalse(interstitial.isAdAvailable(config("level-interstitial", "900")))
    }

    @Test
    fun aShowBeforeAnyLoadFails() {
        // With nothing loaded, showAd fails at once with -1; no await is needed before the
        // assertion.
        CrackleTechCustomInterstitial(NetworkSettings()).showAd(config("level-interstitial", "0"), host)
        val rewarded = CrackleTechCustomRewardedVideo(NetworkSettings())
        assertFalse(rewarded.isAdAvailable(config("bonus-rewarded", "0")))
        rewarded.showAd(config("bonus-rewarded", "0"), host)
        assertEquals(listOf("showFailed:-1", "showFailed:-1"), events)
    }

    @Test
    fun interstitialLoadsAndShows() {
        val adapter = CrackleTechCustomInterstitial(NetworkSettings())
        adapter.loadAd(config("level-interstitial", "100"), activity, host)
        await { events.isNotEmpty() }
        assertTrue(adapter.isAdAvailable(config("level-interstitial", "100")))
        adapter.showAd(config("level-interstitial", "100"), host)
        playShownAd(activity)
        // On display the host hears opened, showSuccess, started and visible, then clicked, closed
        // and ended, in exactly this order.
        assertEquals(listOf("loaded", "opened", "showSuccess", "started", "visible", "clicked", "closed", "ended"), events)
        // A shown ad is spent and no longer available.
        assertFalse(adapter.isAdAvailable(config("level-interstitial", "100")))
    }

    @Test
    fun rewardedVideoLoadsShowsAndRewards() {
        val adapter = CrackleTechCustomRewardedVideo(NetworkSettings())
        adapter.loadAd(config("bonus-rewarded", "150"), activity, host)
        await { events.isNotEmpty() }
        assertTrue(adapter.isAdAvailable(config("bonus-rewarded", "150")))
        adapter.showAd(config("bonus-rewarded", "150"), host)
        playShownAd(activity)
        // The rewarded sequence differs only by rewarded, between clicked and closed.
        assertEquals(
            listOf("loaded", "opened", "showSuccess", "started", "visible", "clicked", "rewarded", "closed", "ended"),
            events
        )
    }

    /**
     * Both onAdLoadSuccess overloads, the banner one and the full-screen one, record the same
     * loaded event.
     */
    private class Host(private val events: MutableList<String>) : BannerAdListener, InterstitialAdListener,
        RewardedVideoAdListener {
        override fun onAdLoadSuccess(view: View, layoutParams: FrameLayout.LayoutParams) { events += "loaded" }
        override fun onAdLoadSuccess() { events += "loaded" }
        /**
         * Failure events carry the error type and code, so no fill can be told apart from other
         * errors.
         */
        override fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String) {
            events += "failed:$errorType:$errorCode"
        }
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) { events += "showFailed:$errorCode" }
        override fun onAdOpened() { events += "opened" }
        override fun onAdShowSuccess() { events += "showSuccess" }
        override fun onAdStarted() { events += "started" }
        override fun onAdVisible() { events += "visible" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdClosed() { events += "closed" }
        override fun onAdEnded() { events += "ended" }
        override fun onAdRewarded() { events += "rewarded" }
    }
}
