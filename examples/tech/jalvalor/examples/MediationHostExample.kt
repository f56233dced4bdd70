/*
 * Drives the mediation adapters as a host would, under Robolectric. It sets the app's meta-data
 * and initialises the adapter, then loads a banner, and then loads and shows an interstitial and
 * after it a rewarded video. Every listener call lands in Host, which prints it and appends it to
 * heard. waitFor polls that list while it runs the main looper, so each step starts only after the
 * previous load has answered. A show starts the SDK's player activity, which watchToTheEnd builds
 * from the recorded intent and plays to its end.
 */
package tech.jalvalor.examples

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import com.ironsource.adapters.custom.crackletech.CrackleTechCustomAdapter
import com.ironsource.adapters.custom.crackletech.CrackleTechCustomBanner
import com.ironsource.adapters.custom.crackletech.CrackleTechCustomInterstitial
import com.ironsource.adapters.custom.crackletech.CrackleTechCustomRewardedVideo
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial

/**
 * Plays the mediation host's part against the server at -Dcrackle.url: init, a banner, an
 * interstitial and a rewarded video, printing each callback the host gets.
 */
@RunWith(RobolectricTestRunner::class)
class MediationHostExample {
    /**
     * Each callback as "<label> <callback>", in arrival order. waitFor searches it, and no entry
     * is ever removed.
     */
    private val heard = mutableListOf<String>()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // What an app puts in its manifest's <application> as <meta-data>.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                // The SDK's init reads these as the app key and the server's base URL. System
                // properties of the same names override the defaults.
                putString("crackle_key", System.getProperty("crackle.key", "demo-app-key"))
                putString("crackle_url", System.getProperty("crackle.url", "http://127.0.0.1:8090/"))
            }
        // A started activity for the loads and shows to use. Its shadow later yields the intent
        // that starts the player.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        CrackleTechCustomAdapter().init(AdData(emptyMap()), app, Host("init"))
        waitFor("init onInitSuccess")

        val banner = CrackleTechCustomBanner(NetworkSettings())
        banner.loadAd(unit("home-banner", "50"), activity, ISBannerSize.BANNER, Host("banner"))
        waitFor("banner onAdLoadSuccess")

        val interstitial = CrackleTechCustomInterstitial(NetworkSettings())
        interstitial.loadAd(unit("level-interstitial", "100"), activity, Host("interstitial"))
        waitFor("interstitial onAdLoadSuccess")
        hear("interstitial", "isAdAvailable=${interstitial.isAdAvailable(unit("level-interstitial", "100"))}")
        // Show events go to this new Host. Its label is the same, so the printed lines read as one
        // ad's.
        interstitial.showAd(unit("level-interstitial", "100"), Host("interstitial"))
        watchToTheEnd(activity)

        val rewarded = CrackleTechCustomRewardedVideo(NetworkSettings())
        rewarded.loadAd(unit("bonus-rewarded", "150"), activity, Host("rewarded"))
        waitFor("rewarded onAdLoadSuccess")
        hear("rewarded", "isAdAvailable=${rewarded.isAdAvailable(unit("bonus-rewarded", "150"))}")
        rewarded.showAd(unit("bonus-rewarded", "150"), Host("rewarded"))
        watchToTheEnd(activity)
    }

    /** The host's per-instance settings: the ad unit and a floor in hundredths. */
    private fun unit(adUnitId: String, floorPrice: String) =
        AdData(mapOf("adUnitId" to adUnitId, "floorPrice" to floorPrice))

    private fun hear(ad: String, callback: String) {
        println("$ad $callback")
        heard += "$ad $callback"
    }

    /**
     * Polls for up to 10 s of wall time. Each round runs 10 ms of queued main-looper work and
     * sleeps 10 ms so that background threads can answer. It returns on the awaited prefix or on
     * any line containing "Failed", even one from an earlier step. On timeout, check throws
     * IllegalStateException "no <callback>".
     */
    private fun waitFor(callback: String) {
        val end = System.currentTimeMillis() + 10_000
        while (heard.none { it.startsWith(callback) || it.contains("Failed") }) {
            check(System.currentTimeMillis() < end) { "no $callback" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** The user watches the started ad's video to its end and closes it. */
    private fun watchToTheEnd(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        // When no activity was started, the show did not open a player, so there is nothing to
        // watch.
        val intent = shadowOf(activity).nextStartedActivity ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<ShowInterstitial>
        // Built with the intent so the player receives the show's extras, then taken through
        // create, start and resume.
        val player = Robolectric.buildActivity(type, intent).setup()
        val root = player.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The content root's first child holds the VideoView as its own first child. Firing its
        // completion listener plays the part of the video reaching its end.
        shadowOf(root.getChildAt(0) as VideoView).onCompletionListener.onCompletion(null)
        // Ends the player's lifecycle as a user closing it would.
        player.pause().stop().destroy()
    }

    /**
     * Implements all four listener kinds, so one class records every call. The label tells the ads
     * apart in heard.
     */
    private inner class Host(private val ad: String) : BannerAdListener, InterstitialAdListener,
        RewardedVideoAdListener, NetworkInitializationListener {
        override fun onInitSuccess() = hear(ad, "onInitSuccess")
        override fun onInitFailed(errorCode: Int, errorMessage: String?) = hear(ad, "onInitFailed $errorCode $errorMessage")
        /**
         * The banner's load answer carries its view and layout, while the full-screen overload
         * below carries nothing.
         */
        override fun onAdLoadSuccess(view: View, layoutParams: FrameLayout.LayoutParams) = hear(ad, "onAdLoadSuccess")
        override fun onAdLoadSuccess() = hear(ad, "onAdLoadSuccess")
        override fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String) =
            hear(ad, "onAdLoadFailed $errorType $errorCode $errorMessage")
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) = hear(ad, "onAdShowFailed $errorCode $errorMessage")
        override fun onAdOpened() = hear(ad, "onAdOpened")
        override fun onAdShowSuccess() = hear(ad, "onAdShowSuccess")
        override fun onAdStarted() = hear(ad, "onAdStarted")
        override fun onAdVisible() = hear(ad, "onAdVisible")
        override fun onAdClicked() = hear(ad, "onAdClicked")
        override fun onAdClosed() = hear(ad, "onAdClosed")
        override fun onAdEnded() = hear(ad, "onAdEnded")
        override fun onAdRewarded() = hear(ad, "onAdRewarded")
    }
}
