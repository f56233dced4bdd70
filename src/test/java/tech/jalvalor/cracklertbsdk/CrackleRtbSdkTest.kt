/*
 * Tests the bidding SDK on its own: init with a known and an unknown key, and banner rendering,
 * clicks and trackers. It also covers no-bid floors with COPPA in the request, failures before any
 * request, and VAST playback for interstitial, rewarded and caller-supplied ads. Expiry and HTTP
 * or decoding errors are tested last. setUp initializes with demo-app-key and clears the events,
 * so each test sees only its own. Tracker, log and bid requests are checked through StandIn.hits,
 * and a local HttpServer supplies a malformed bid response.
 */
package tech.jalvalor.cracklertbsdk

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialDirect
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.bidmanager.BidInitializer
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.format.AdSize
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialDirectAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbSdkInitListener
import tech.jalvalor.cracklertbsdk.mraid.MraidController
import tech.jalvalor.testsupport.StandIn
import tech.jalvalor.testsupport.await
import tech.jalvalor.testsupport.playShownAd

@RunWith(RobolectricTestRunner::class)
class CrackleRtbSdkTest {
    /**
     * Synchronized because SDK callbacks may come from other threads while await polls.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val recorder = Recorder(events)
    private lateinit var app: Context
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        app = StandIn.configureApp()
        // The shared Recorder also serves as the init listener.
        CrackleRtbSdk.init(app, "demo-app-key", recorder)
        await { "init" in events }
        assertTrue(CrackleRtbSdk.isInitialized())
        events.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun unknownAppIdIsRefused() {
        // An unknown app id ends in onInitFailed.
        CrackleRtbSdk.init(app, "unknown-app", recorder)
        await { "initFailed" in events }
    }

    @Test
    fun bannerRendersTheBidAndReportsItsClick() {
        val banner = CrackleRtbBannerView("home-banner", app)
        banner.setSize(listOf(AdSize(320, 50)))
        banner.setListener(recorder)
        // A floor of 0.5 gets the 1.2 USD bid at the single size set.
        banner.load(0.5)
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded:1.2 USD 320x50"), events)
        // The creative renders in a WebView that is the banner's first child.
        val webView = banner.getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Blue banner"))
        // Rendering fires the impression tracker for campaign banner-blue.
        await { StandIn.hits("/track", "event=impression&cid=banner-blue").isNotEmpty() }

        val bridge = shadowOf(webView).getJavascriptInterface(MraidController.BRIDGE) as MraidController.Bridge
        // Calling open on the bridge acts as a click. The listener hears it, an activity starts
        // with the URL as its data, and the click tracker fires.
        bridge.open("https://example.com/blue")
        await { "clicked" in events }
        assertEquals("https://example.com/blue", shadowOf(activity.application).nextStartedActivity.dataString)
        await { StandIn.hits("/track", "event=click&cid=banner-blue").isNotEmpty() }

        banner.destroy()
        // The WebView's destruction may come later, so it is awaited.
        await { shadowOf(webView).wasDestroyCalled() }
    }

    @Test
    fun aFloorAboveEveryCampaignGetsNoBidAndTheRequestCarriesCoppa() {
        // COPPA is set before the request, so the body carries regs.coppa 1.
        CrackleRtbSdk.setCoppa(1)
        val banner = CrackleRtbBannerView("home-banner", app)
        banner.setSize(listOf(AdSize(320, 50)))
        banner.setListener(recorder)
        // A 5.0 floor gets no bid, code 204, and the body shows the floor as bidFloor 5.
        banner.load(5.0)
        await { events.isNotEmpty() }
        assertEquals(listOf("failed:204"), events)
        val body = StandIn.hits("/getBid/v3").last().getString("body")
        assertTrue(body, body.contains("\"regs\":{\"coppa\":1}") && body.contains("\"bidFloor\":5"))
    }

    @Test
    fun notInitializedAndSizelessBannersFailWithoutARequest() {
        val banner = CrackleRtbBannerView("home-banner", app)
        banner.setListener(recorder)
        // A banner with no size set fails with -1 at once.
        banner.load(0.0)
        // With initialized false, an interstitial also fails with -1. Both failures arrive
        // synchronously, before any bid request.
        CrackleRtbSdk.initialized = false
        CrackleRtbInterstitialAd("level-interstitial").apply { setListener(recorder) }.load(0.0)
        assertEquals(listOf("failed:-1", "failed:-1"), events)
    }

    @Test
    fun interstitialPlaysItsVastAndFiresTheTrackers() {
        val ad = CrackleRtbInterstitialAd("level-interstitial")
        ad.setListener(recorder)
        // Floor 1.0; the ad comes back at 3.5 USD and is ready.
        ad.load(1.0)
        await { events.isNotEmpty() }
        assertEquals("loaded:3.5 USD", events[0])
        assertTrue(ad.isReady())
        ad.show(activity)
        playShownAd(activity)
        assertEquals(listOf("loaded:3.5 USD", "displayed", "clicked", "dismissed"), events)
        // Each VAST tracker (impression, click, the three quartiles and complete) must reach
        // /track for campaign video-inter.
        for (event in listOf("impression", "click", "firstQuartile", "midpoint", "thirdQuartile", "complete")) {
            await { StandIn.hits("/track", "event=$event&cid=video-inter").isNotEmpty() }
        }
    }

    @Test
    fun rewardedRewardsACompletedVideo() {
        val ad = CrackleRtbRewardedAd("bonus-rewarded")
        ad.setListener(recorder)
        ad.load(0.0)
        await { events.isNotEmpty() }
        ad.show(activity)
        playShownAd(activity)
        // A completed rewarded video reports reward amount 1 between clicked and dismissed, and
        // fires the reward tracker.
        assertEquals(listOf("loaded:4.0 USD", "displayed", "clicked", "rewarded:1", "dismissed"), events)
        await { StandIn.hits("/track", "event=reward&cid=video-reward").isNotEmpty() }
    }

    @Test
    fun anExpiredAdIsNotShownAndTheErrorIsLogged() {
        val ad = CrackleRtbRewardedAd("bonus-rewarded")
        ad.setListener(recorder)
        ad.load(0.0)
        await { events.isNotEmpty() }
        // A loadedAt of 0 dates the load to the epoch. show then finds the ad expired, reports Ad
        // Expired Error synchronously and logs it to /sdk/log.
        ad.loadedAt = 0L
        ad.show(activity)
        assertEquals("failedToDisplay:Ad Expired Error", events.last())
        await { StandIn.hits("/sdk/log").any { it.getString("body").contains("Ad Expired Error") } }
    }

    @Test
    fun directInterstitialShowsTheCallersVast() {
        val ad = CrackleRtbInterstitialDirect()
        ad.setListener(recorder)
        // The caller's own VAST, with its media served from StandIn.url, loads without a bid, and
        // the loaded event carries no data.
        ad.load(vast("<MediaFile>${StandIn.url}media/solid.mp4</MediaFile>"))
        await { events.isNotEmpty() }
        ad.show(activity)
        playShownAd(activity)
        assertEquals(listOf("loaded", "displayed", "clicked", "dismissed"), events)
    }

    @Test
    fun directInterstitialWithoutMediaFilesEndsIn401AndBadMarkupFails() {
        val ad = CrackleRtbInterstitialDirect()
        ad.setListener(recorder)
        // VAST with a Linear but no MediaFile still loads, since VastAd.parse yields a creative
        // with an empty media list.
        ad.load(vast(""))
        await { events.isNotEmpty() }
        // Showing it reports failed:401 and fires the Error URL with [ERRORCODE] set to 401.
        ad.show(activity)
        await { StandIn.hits("/track", "event=error&cid=direct&code=401").isNotEmpty() }
        // An html root parses as XML but is not VAST, so VastAd.parse returns null and the load
        // fails with 100.
        ad.load("<html>not vast</html>")
        await { events.size == 3 }
        assertEquals(listOf("loaded", "failed:401", "failed:100"), events)
    }

    @Test
    fun httpErrorsAndUndecodableBidsAnswerWithAnAdError() {
        // A bid request with an unknown app id answers with code 2.
        BidInitializer.appId = "unknown-app"
        CrackleRtbRewardedAd("bonus-rewarded").apply { setListener(recorder) }.load(0.0)
        await { events.size == 1 }
        // Port 0 binds a free port. The server answers 200 with an 8-byte body that is not JSON,
        // which gives code 3.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 8)
            exchange.responseBody.use { it.write("not json".toByteArray()) }
        }
        server.start()
        // Later loads now request from that server.
        BidInitializer.baseUrl = "http://127.0.0.1:${server.address.port}/"
        CrackleRtbRewardedAd("bonus-rewarded").apply { setListener(recorder) }.load(0.0)
        await { events.size == 2 }
        server.stop(0)
        assertEquals(listOf("failed:2", "failed:3"), events)
    }

    /**
     * Builds a VAST 3.0 document with one Error URL carrying the [ERRORCODE] macro and one Linear
     * holding the given MediaFile elements. &amp; is the escaped ampersand, so the parsed URL has
     * plain ones.
     */
    private fun vast(mediaFiles: String) = "<VAST version=\"3.0\"><Ad><InLine>" +
        "<Error>${StandIn.url}track?event=error&amp;cid=direct&amp;code=[ERRORCODE]</Error>" +
        "<Creatives><Creative><Linear><MediaFiles>$mediaFiles</MediaFiles></Linear></Creative></Creatives>" +
        "</InLine></Ad></VAST>"

    /**
     * Implements all five listener interfaces. The overloads record what each kind reports:
     * banners add size to cpm and currency, full-screen ads give cpm and currency, and the direct
     * ad gives none.
     */
    private class Recorder(private val events: MutableList<String>) : CrackleRtbSdkInitListener,
        CrackleRtbBannerViewListener, CrackleRtbInterstitialAdListener, CrackleRtbRewardedAdListener,
        CrackleRtbInterstitialDirectAdListener {
        override fun onInitSuccess() { events += "init" }
        override fun onInitFailed() { events += "initFailed" }
        override fun onAdLoaded(adData: AdData) { events += "loaded:${adData.cpm} ${adData.cur} ${adData.width}x${adData.height}" }
        override fun onAdLoadSucceeded(adData: AdDataInterstitial) { events += "loaded:${adData.cpm} ${adData.cur}" }
        override fun onAdLoadSucceeded(adData: AdDataRewarded) { events += "loaded:${adData.cpm} ${adData.cur}" }
        override fun onAdLoadSucceeded() { events += "loaded" }
        override fun onAdLoadFailed(error: AdError) { events += "failed:${error.code}" }
        override fun onAdFailedToDisplay(message: String) { events += "failedToDisplay:$message" }
        override fun onAdFailedToDisplay() { events += "failedToDisplay" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onUserRewarded(reward: CrackleReward) { events += "rewarded:${reward.amount}" }
    }
}
