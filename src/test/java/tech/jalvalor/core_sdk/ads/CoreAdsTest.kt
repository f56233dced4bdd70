/*
 * Uses the core ad classes as an app would, without a mediation host: banner views with sizes,
 * bids and win and loss notices, plus the interstitial, rewarded and rewarded interstitial ads.
 * setUp initializes CrackleSdk and waits for its callback, so config and SSPs are ready in every
 * test. A Recorder turns each listener call into a string, prices and codes included, so
 * assertions compare whole sequences. Bid statistics are read from Utils.userAdUnitData.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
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
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.mraid.MraidController
import tech.jalvalor.testsupport.StandIn
import tech.jalvalor.testsupport.await
import tech.jalvalor.testsupport.findView
import tech.jalvalor.testsupport.playShownAd

/** The core ads used directly by an app, without a mediation host. */
@RunWith(RobolectricTestRunner::class)
class CoreAdsTest {
    /**
     * Synchronized because load and show callbacks may come from other threads while await polls.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val recorder = Recorder(events)
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        val app = StandIn.configureApp()
        var ready = false
        CrackleSdk.initialize(app) { ready = true }
        await { ready }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * single throws unless exactly one stats entry exists for the unit.
     */
    private fun stats(adUnitId: String) = Utils.userAdUnitData.units.single { it.adUnitId == adUnitId }

    @Test
    fun adViewShowsTheBidWithItsTagAndKeepsBidStats() {
        val view = CrackleAdView(activity)
        LinearLayout(activity).addView(view, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        view.setAdSizes(AdSize.BANNER)
        view.setAdUnit("home-banner")
        view.setListener(recorder)
        // A bid of 1.0 yields an ad priced 1.2; the listener hears the ad's price, not the bid.
        view.sendBidPrice(1.0)
        view.loadAd()
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded:1.2"), events)
        // Two children: a TextView first, then the ViewGroup that holds the ad.
        await { view.childCount == 2 }
        assertTrue(view.getChildAt(0) is TextView && view.getChildAt(1) is ViewGroup)
        // The container keeps its own place in its parent; the ad is centred inside it.
        assertTrue(view.layoutParams is LinearLayout.LayoutParams && view.layoutParams.width == MATCH_PARENT)
        assertEquals(Gravity.CENTER, (view.getChildAt(1).layoutParams as FrameLayout.LayoutParams).gravity)
        // Calling open on the WebView's bridge acts as a click in the creative.
        val webView = findView(view, WebView::class.java)!!
        (shadowOf(webView).getJavascriptInterface(MraidController.BRIDGE) as MraidController.Bridge)
            .open("https://example.com/blue")
        await { "clicked" in events }

        // One win notice and a loss at 2.0 each add one to their count.
        view.sendWinNotice()
        view.sendLossNotice(2.0)
        with(stats("home-banner")) {
            assertEquals(listOf(1, 1, 1), listOf(loadCount, winCount, lossCount))
            // Sums are rounded to cents to hide double error: 1.0099999 becomes
            // Math.round(100.99999) / 100.0 = 1.01.
            assertEquals(listOf(1.0, 1.01, 2.0), listOf(loadPriceSum, winPriceSum, lossPriceSum).map { Math.round(it * 100) / 100.0 })
        }
        // After the loss notice, the ad sits in the cache under home-banner.
        assertTrue(synchronized(Utils.cacheAd) { Utils.cacheAd.any { it.adUnitInfo.adUnitId == "home-banner" } })
        view.destroy()
        assertEquals(0, view.childCount)
        // The lost ad now belongs to the cache, so destroying the view leaves it servable.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun adSizesAreOrderedAndMappedAndRequired() {
        val view = CrackleAdView(activity)
        // loadAd before setAdSizes must throw IllegalArgumentException whose message is the
        // banner_ad_size_txt string.
        try {
            view.loadAd()
            throw AssertionError("a load without sizes must throw")
        } catch (e: IllegalArgumentException) {
            assertEquals(activity.getString(tech.jalvalor.core_sdk.R.string.banner_ad_size_txt), e.message)
        }
        view.setAdSizes(AdSize.BANNER, AdSize.CUSTOM(320, 100), AdSize.CUSTOM(200, 80), AdSize.ADAPTIVE(360), AdSize.LEADERBOARD)
        // The expected ids fix both how each size maps and the order adFormats keeps them in.
        assertEquals(listOf("LeU", "AU", "CU", "U", "LU"), view.adFormats.map { it.sizeId })
    }

    @Test
    fun aBidEqualToARegisteredFloorIsNoFill() {
        // Neither 0.12 + 0.01 - 0.01 nor 2.0 + 0.01 - 0.01 is exactly the floor in doubles.
        CrackleAdView(activity).sfp(0.12)
        // sfp was called on another view, yet this view's bid of 0.12 is refused, so the
        // registered value outlives that instance.
        val view = CrackleAdView(activity)
        view.setAdSizes(AdSize.BANNER)
        view.setListener(recorder)
        view.sendBidPrice(0.12)
        view.loadAd()
        val rewardedInterstitial = CrackleRewardedInterstitialAd(activity)
        rewardedInterstitial.setListener(recorder)
        rewardedInterstitial.sfp(2.0)
        rewardedInterstitial.sendBidPrice(2.0)
        rewardedInterstitial.loadAd()
        // No await: both refusals are reported synchronously from loadAd, each with 204.
        assertEquals(listOf("failed:204", "failed:204"), events)
    }

    @Test
    fun rewardedLoadsShowsRewardsAndKeepsBidNotices() {
        val ad = CrackleRewardedAd(activity, "bonus-rewarded")
        ad.setListener(recorder)
        ad.setRewardedListener(recorder)
        // A bid of 2.0 loads an ad priced 4.0.
        ad.sendBidPrice(2.0)
        ad.loadAd()
        await { events.isNotEmpty() }
        assertTrue(ad.isReady)
        ad.sendWinNotice()
        ad.sendLossNotice(3.0)
        // Notices on a full-screen ad are counted as the banner's are.
        with(stats("bonus-rewarded")) { assertEquals(listOf(1, 1, 1), listOf(loadCount, winCount, lossCount)) }
        ad.showAd(activity)
        playShownAd(activity)
        assertEquals(listOf("loaded:4.0", "displayed", "clicked", "rewarded:1", "dismissed"), events)
        // Showing consumes the ad, so isReady turns false.
        assertFalse(ad.isReady)
    }

    @Test
    fun rewardedInterstitialLoadsShowsAndRewards() {
        val ad = CrackleRewardedInterstitialAd(activity)
        ad.setListener(recorder)
        ad.setRewardedListener(recorder)
        // Loads with neither an ad unit id nor a bid price.
        ad.loadAd()
        await { events.isNotEmpty() }
        ad.showAd(activity)
        playShownAd(activity)
        assertEquals(listOf("loaded:4.0", "displayed", "clicked", "rewarded:1", "dismissed"), events)
    }

    @Test
    fun interstitialShowsOnlyALoadedAd() {
        val ad = CrackleInterstitialAd(activity, "level-interstitial")
        ad.setListener(recorder)
        // A show before any load fails synchronously with code 4.
        ad.showAd(activity)
        assertEquals(listOf("failedToShow:4"), events)
        ad.sfp(1.0)
        ad.loadAd()
        // The load is the second event, after the failed show.
        await { events.size == 2 }
        ad.showAd(activity)
        playShownAd(activity)
        assertEquals(listOf("failedToShow:4", "loaded:3.5", "displayed", "clicked", "dismissed"), events)
    }

    @Test
    fun buildKeyTakesTheSspsPartOfAKey() {
        // buildKey returns the value after the given prefix in an &-separated key.
        assertEquals("rtb-id", Utils.buildKey("s2=other&s5=rtb-id", "s5="))
        // A key without that prefix comes back whole.
        assertEquals("demo-app-key", Utils.buildKey("demo-app-key", "s5="))
    }

    private class Recorder(private val events: MutableList<String>) : CrackleAdViewAdListener, CrackleAdListener,
        CrackleUserRewardListener {
        override fun onAdLoaded(eCpm: Double) { events += "loaded:$eCpm" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed:${adsError.code}" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "failedToShow:${adsError.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onUserRewarded(reward: CrackleReward) { events += "rewarded:${reward.amount}" }
    }
}
