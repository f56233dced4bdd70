/*
 * A banner view that gathers ad sizes, runs a bid request for them and hosts the result through an
 * MraidController made at construction. Callers set a listener and sizes before load, because load
 * rejects an uninitialized SDK or an empty size list with error code -1 and returns. The bid
 * outcome goes to a BannerBidListener holding this view, and MRAID open and close events reach
 * listeners that also hold it. destroy tears down the controller on the main thread.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.bidmanager.BidRequester
import tech.jalvalor.cracklertbsdk.bidmanager.adrequests.BannerAdRequest
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.format.AdSize
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.mraid.MraidController
import tech.jalvalor.cracklertbsdk.redirecthandler.RedirectHandler
import java.util.concurrent.atomic.AtomicBoolean

class CrackleRtbBannerView(val adUnitId: String, context: Context) : FrameLayout(context) {


    internal var mraidController: MraidController? = null
    var bidResponse: BidResponse? = null
    internal var adListener: CrackleRtbBannerViewListener? = null
    var loaded = false

    /**
     * Filled only by setSize, which appends, so repeated calls accumulate sizes, duplicates
     * included.
     */
    val adSizes = ArrayList<AdSize>()
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val redirectHandler = RedirectHandler(context)

    var creative = ""
    var trackingId = ""
    var adm = ""

    private val loadingFlag = AtomicBoolean(false)
    private val readyFlag = AtomicBoolean(false)

    init {
        try {
            // If construction throws, the controller stays null and destroy then does nothing.
            mraidController = MraidController(
                context = context,
                openListener = MraidOpenListener(this),
                closeListener = MraidCloseListener(this),
                executeJs = listOf("")
            )
        } catch (_: Throwable) {
        }
    }

    fun destroy() {
        try {
            mraidController?.let { mraid ->
                CoroutineScope(Dispatchers.Main).launch {
                    destroyMraid(mraid)
                }
            }
        } catch (_: Throwable) {
        }
    }


    fun load(floorPrice: Double) {
        try {
            if (!CrackleRtbSdk.isInitialized()) {
                adListener?.onAdLoadFailed(
                    AdError(-1, "SDK is not initialized")
                )
                return
            }

            if (adSizes.isEmpty()) {
                adListener?.onAdLoadFailed(
                    AdError(-1, "AdSizes have not been provided")
                )
                return
            }
            // Each load builds a new request and requester from the given floor and every size
            // gathered so far.
            val bannerRequest = BannerAdRequest(adUnitId, floorPrice, adSizes)
            val bidRequest = BidRequester(bannerRequest)
            bidRequest.listener = BannerBidListener(this)
            bidRequest.request()
        } catch (_: Throwable) {
        }
    }

    fun setListener(listener: CrackleRtbBannerViewListener) {
        try {
            this.adListener = listener
        } catch (_: Throwable) {
        }
    }

    fun setSize(sizes: List<AdSize>) {
        try {
            adSizes.addAll(sizes)
        } catch (_: Throwable) {
        }
    }


}
