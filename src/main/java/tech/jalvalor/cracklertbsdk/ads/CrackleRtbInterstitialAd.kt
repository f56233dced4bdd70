/*
 * An interstitial ad that fetches a bid through BidRequester and later shows it in the
 * ShowInterstitial screen. load answers from cache when a ready ad is still fresh; otherwise it
 * checks SDK init and sends a new request whose result reaches an InterstitialBidListener holding
 * this object. show repeats the freshness test and launches the screen on the main thread, or on
 * expiry clears readiness and reports through the listener and EventTracker.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.bidmanager.BidRequester
import tech.jalvalor.cracklertbsdk.bidmanager.adrequests.InterstitialAdRequest
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.trackers.EventTracker
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial
import tech.jalvalor.cracklertbsdk.vast.VastAd
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class CrackleRtbInterstitialAd(val adUnitId: String) {

    var bidResponse: BidResponse? = null
    internal var listener: CrackleRtbInterstitialAdListener? = null
    var vastData: VastAd? = null
    var ready = false
    var loadedAt = 0L
    var activityRef: WeakReference<Activity>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    var impressionId = ""
    var trackingId = ""
    var adm = ""
    var errorUrl = ""

    private val loadingFlag = AtomicBoolean(false)
    private val showingFlag = AtomicBoolean(false)

    fun isReady(): Boolean {
        return ready
    }

    fun load(floorPrice: Double) {
        try {
            // Fresh means fewer seconds since loadedAt than the bid's expiryTime, or 10800 seconds
            // when there is none: loaded at 1000 s and checked at 5000 s, 4000 < 10800, so the
            // cached bid is reported again with no request.
            if (ready &&
                (System.currentTimeMillis() / 1000 - loadedAt) < (bidResponse?.expiryTime ?: 3 * 60 * 60)
            ) {
                listener?.onAdLoadSucceeded(
                    AdDataInterstitial(bidResponse?.price ?: 0.0, bidResponse?.cur ?: "USD")
                )
                return
            }

            if (!CrackleRtbSdk.isInitialized()) {
                listener?.onAdLoadFailed(
                    AdError(-1, "SDK is not initialized")
                )
                return
            }

            val adRequest = InterstitialAdRequest(adUnitId, floorPrice)
            // Post-increment passes the shared counter's current value as the impression id and
            // then bumps it, so successive requests get distinct ids.
            val interstitialImpression = adRequest.createImpression((BidRequester.idCounter++).toString())

            val bidRequester = BidRequester(interstitialImpression)
            bidRequester.listener = InterstitialBidListener(this)
            bidRequester.request()

        } catch (th: Throwable) {
            // Any throw during load reaches the listener as code 900.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    fun setListener(listener: CrackleRtbInterstitialAdListener) {
        try {
            this.listener = listener
        } catch (_: Throwable) {
        }
    }

    fun show(activity: Activity) {
        try {
            if (ready && (System.currentTimeMillis() / 1000 - loadedAt) < (bidResponse?.expiryTime ?: 3 * 60 * 60)
            ) {
                activityRef = WeakReference(activity)
                // Posted to the main looper so the activity starts from the UI thread even when
                // show is called elsewhere.
                mainHandler.post {
                    startActivityWithAd(activity, this)
                }
            } else {
                // Clearing these makes the next load skip the cache and request a new bid.
                ready = false
                loadedAt = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                EventTracker.track(trackingId, "Ad Expired Error", errorUrl)
            }

        } catch (th: Throwable) {
            EventTracker.track(
                trackingId,
                "Unknown Error\nAdm is \n $adm\nError Is: ${th.message}",
                errorUrl)
            listener?.onAdFailedToDisplay(th.message ?: "")
        }
    }

    companion object {

        private fun startActivityWithAd(activity: Activity, ad: CrackleRtbInterstitialAd) {
            val intent = Intent(activity, ShowInterstitial::class.java)
            intent.putExtra("vast_data", ad.vastData)
            intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
            // Stored statically before the activity starts, so the new screen reports to this ad;
            // a later show replaces it.
            ShowInterstitial.showCallback = InterstitialActivityCallback(ad)
            activity.startActivity(intent)
        }

        fun fireUrl(interstitial: CrackleRtbInterstitialAd, url: String?) {
            fireUrl(url)
        }
    }

}
