/*
 * An interstitial that plays VAST markup supplied by the caller rather than a bid. load hands the
 * markup to a DirectLoadTask on an IO coroutine and returns at once. show checks that vastData has
 * a creative with media, then starts ShowInterstitial on the main thread with a
 * DirectActivityCallback for this object.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialDirectAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastErrorReporter
import java.lang.ref.WeakReference

class CrackleRtbInterstitialDirect {

    internal var listener: CrackleRtbInterstitialDirectAdListener? = null
    var vastData: VastAd? = null
    var activityRef: WeakReference<Activity>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun load(adm: String) {
        try {
            // The work runs off the caller's thread, so load returns before any result exists.
            CoroutineScope(Dispatchers.IO).launch {
                DirectLoadTask(this@CrackleRtbInterstitialDirect, adm)
            }
        } catch (th: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    fun setListener(listener: CrackleRtbInterstitialDirectAdListener) {
        try {
            this.listener = listener
        } catch (_: Throwable) {
        }
    }

    fun show(activity: Activity) {
        try {
            // Only an empty media file list blocks showing; a missing list does not
            if (vastData != null &&
                vastData?.creative != null &&
                vastData?.creative?.mediaFiles?.isEmpty() != true
            ) {
                activityRef = WeakReference(activity)
                mainHandler.post {
                    startActivityWithAd(activity, this)
                }
            } else {
                // A missing ad is reported as load failure code 401, and the VAST error URLs, when
                // present, get the same code.
                listener?.onAdLoadFailed(AdError(401, "No media file"))
                vastData?.errorUrls?.let { VastErrorReporter.report(it, 401) }
            }

        } catch (th: Throwable) {
            // A throw while showing reaches onAdFailedToDisplay, which carries no message here.
            listener?.onAdFailedToDisplay()
        }
    }

    companion object {

        private fun startActivityWithAd(activity: Activity, ad: CrackleRtbInterstitialDirect) {
            val intent = Intent(activity, ShowInterstitial::class.java)
            intent.putExtra("vast_data", ad.vastData)
            intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
            // Set before startActivity so the screen reports back to this object.
            ShowInterstitial.showCallback = DirectActivityCallback(ad)
            activity.startActivity(intent)
        }


    }
}
