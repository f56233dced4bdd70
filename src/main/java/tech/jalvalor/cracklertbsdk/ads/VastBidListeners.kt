package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.bidmanager.BidInitializer
import tech.jalvalor.cracklertbsdk.bidmanager.BidListener
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastErrorReporter

/**
 * The bid's VAST when it can play, or else the error: 100 for markup that is not VAST, 401 for a
 * VAST without media files (reported to its Error URLs).
 */
private fun playableVast(bidResponse: BidResponse): Any {
    val vast = VastAd.parse(bidResponse.adm) ?: return AdError(100, "Invalid VAST")
    if (vast.creative?.mediaFiles.isNullOrEmpty()) {
        VastErrorReporter.report(vast.errorUrls, 401)
        return AdError(401, "No media file")
    }
    return vast
}

/** Where the bid's errors are logged; empty when the bid turns logging off. */
private fun errorLogUrl(bidResponse: BidResponse) =
    if (bidResponse.logEnabled == 1) BidInitializer.baseUrl + "sdk/log" else ""

/** Keeps an interstitial bid whose VAST can play and reports the load. */
class InterstitialBidListener(private val ad: CrackleRtbInterstitialAd) : BidListener {
    override fun onBidReceived(bidResponse: BidResponse, impressionId: String) {
        when (val vast = playableVast(bidResponse)) {
            is AdError -> onBidFailed(vast)
            is VastAd -> {
                ad.bidResponse = bidResponse
                ad.vastData = vast
                ad.adm = bidResponse.adm
                ad.impressionId = impressionId
                ad.trackingId = impressionId
                ad.errorUrl = errorLogUrl(bidResponse)
                ad.loadedAt = System.currentTimeMillis() / 1000
                ad.ready = true
                ad.listener?.onAdLoadSucceeded(AdDataInterstitial(bidResponse.price, bidResponse.cur))
            }
        }
    }

    override fun onBidFailed(error: AdError) {
        ad.listener?.onAdLoadFailed(error)
    }
}

/** Keeps a rewarded bid whose VAST can play and reports the load. */
class RewardedBidListener(private val ad: CrackleRtbRewardedAd) : BidListener {
    override fun onBidReceived(bidResponse: BidResponse, impressionId: String) {
        when (val vast = playableVast(bidResponse)) {
            is AdError -> onBidFailed(vast)
            is VastAd -> {
                ad.bidResponse = bidResponse
                ad.vastData = vast
                ad.adm = bidResponse.adm
                ad.impressionId = impressionId
                ad.trackingId = impressionId
                ad.errorUrl = errorLogUrl(bidResponse)
                ad.loadedAt = System.currentTimeMillis() / 1000
                ad.ready = true
                ad.listener?.onAdLoadSucceeded(AdDataRewarded(bidResponse.price, bidResponse.cur))
            }
        }
    }

    override fun onBidFailed(error: AdError) {
        ad.listener?.onAdLoadFailed(error)
    }
}
