/*
 * Turns a received banner bid into the on-screen creative. The bid's markup goes into the view's
 * MRAID WebView, which is sized in pixels from the bid's dp size. The bid's impression tracker
 * then fires and the view's listener gets price, currency and size.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.widget.FrameLayout
import tech.jalvalor.cracklertbsdk.bidmanager.BidListener
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.error.AdError

/**
 * Renders a banner bid's HTML in the view's MRAID WebView, fires the impression tracker and
 * reports the load.
 */
class BannerBidListener(private val view: CrackleRtbBannerView) : BidListener {
    override fun onBidReceived(bidResponse: BidResponse, impressionId: String) {
        val mraid = view.mraidController
        // With no controller the bid is reported as failure code -1 before any view state changes.
        if (mraid == null) {
            onBidFailed(AdError(-1, "Banner WebView is not available"))
            return
        }
        view.bidResponse = bidResponse
        view.adm = bidResponse.adm
        view.creative = bidResponse.adm
        view.trackingId = impressionId
        // Creative sizes are in dp, so they are scaled by density: a 320x50 creative at density
        // 2.0 gets a 640x100 layout.
        val density = view.resources.displayMetrics.density
        // An earlier creative is cleared first, and the WebView is detached from this view if it
        // was attached here already, so addView does not fail on a view that has a parent.
        view.removeAllViews()
        view.addView(
            mraid.webView,
            FrameLayout.LayoutParams(
                (bidResponse.creativeWidth * density).toInt(),
                (bidResponse.creativeHeight * density).toInt()
            )
        )
        mraid.load(bidResponse.adm)
        view.loaded = true
        fireUrl(bidResponse.impressionTracker)
        view.adListener?.onAdLoaded(
            AdData(bidResponse.price, bidResponse.cur, bidResponse.creativeWidth, bidResponse.creativeHeight)
        )
    }

    override fun onBidFailed(error: AdError) {
        view.adListener?.onAdLoadFailed(error)
    }
}
