/*
 * A rewarded ad that follows a load, cache and show cycle. load reuses a still-fresh bid, or, once
 * the SDK is initialized, sends a new impression through BidRequester whose result goes to a
 * RewardedBidListener holding this object. show displays the VAST data in the ShowRewarded screen
 * on the main thread, or on expiry resets readiness and reports to both the listener and
 * EventTracker. Freshness is judged in seconds against the bid's expiryTime.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.bidmanager.BidRequester
import tech.jalvalor.cracklertbsdk.bidmanager.adrequests.RewardedAdRequest
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.trackers.EventTracker
import tech.jalvalor.cracklertbsdk.vast.ShowRewarded
import tech.jalvalor.cracklertbsdk.vast.VastAd
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class CrackleRtbRewardedAd(val adUnitId: String) {

    var bidResponse: BidResponse? = null
    internal var listener: CrackleRtbRewardedAdListener? = null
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
            // With no bid or expiry time the limit is 10800 seconds: a bid loaded 11000 seconds
            // ago fails the test and triggers a new request.
            if (ready &&
                (System.currentTimeMillis() / 1000 - loadedAt) < (bidResponse?.expiryTime ?: (3 * 60 * 60))
            ) {
                listener?.onAdLoadSucceeded(
                    AdDataRewarded(bidResponse?.price ?: 0.0, bidResponse?.cur ?: "USD")
                )
                return
            }

            if (!CrackleRtbSdk.isInitialized()) {
                listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
                return
            }

            val rewardedRequest = RewardedAdRequest(adUnitId, floorPrice)
            // The shared counter is read and then incremented, so successive requests draw
            // distinct ids.
            val bidRequest = BidRequester(rewardedRequest.createImpression((BidRequester.idCounter++).toString()))
            bidRequest.listener = RewardedBidListener(this)
            bidRequest.request()

        } catch (th: Throwable) {
            // Any exception while loading becomes error 900.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    fun setListener(listener: CrackleRtbRewardedAdListener) {
        try {
            this.listener = listener
        } catch (_: Throwable) {
        }
    }

    fun show(activity: Activity) {
        try {
            if (ready &&
                (System.currentTimeMillis() / 1000 - loadedAt) < (bidResponse?.expiryTime ?: (3 * 60 * 60))
            ) {
                activityRef = WeakReference(activity)
                mainHandler.post {
                    startActivityWithAd(activity, this)
                }
            } else {
                // Resetting forces the next load to fetch instead of reporting the stale bid.
                ready = false
                loadedAt = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                EventTracker.track(trackingId, "Ad Expired Error", errorUrl)
            }

        } catch (th: Throwable) {
            // The listener is told first; then the error event carries the markup and message to
            // errorUrl.
            listener?.onAdFailedToDisplay(th.message ?: "")
            EventTracker.track(
                trackingId,
                "Unknown Error\nAdm is \n $adm\nError Is: ${th.message}",
                errorUrl)
        }
    }

    companion object {

        private fun startActivityWithAd(activity: Activity, ad: CrackleRtbRewardedAd) {
            val intent = Intent(activity, ShowRewarded::class.java)
            intent.putExtra("vast_data", ad.vastData)
            intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
            // Assigned statically before the activity starts so ShowRewarded reports to this ad; a
            // later show overwrites it.
            ShowRewarded.showCallback = RewardedActivityCallback(ad)
            activity.startActivity(intent)
        }

        fun fireUrl(rewarded: CrackleRtbRewardedAd, url: String?) {
            fireUrl(url)
        }

    }
}
