package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.vast.ShowCallback

private fun BidResponse.quartileTracker(quartile: Int) = when (quartile) {
    1 -> firstQuarterTracker
    2 -> secondQuarterTracker
    3 -> thirdQuarterTracker
    else -> fourthQuarterTracker
}

/** Reports a shown interstitial to its listener and fires its bid's trackers. */
class InterstitialActivityCallback(private val ad: CrackleRtbInterstitialAd) : ShowCallback {
    override fun onDisplayed() {
        // A shown ad is spent: the next load asks for a new bid.
        ad.ready = false
        CrackleRtbInterstitialAd.fireUrl(ad, ad.bidResponse?.impressionTracker)
        ad.listener?.onAdDisplayed()
    }

    override fun onQuartile(quartile: Int) {
        CrackleRtbInterstitialAd.fireUrl(ad, ad.bidResponse?.quartileTracker(quartile))
    }

    override fun onClicked() {
        CrackleRtbInterstitialAd.fireUrl(ad, ad.bidResponse?.clickTracker)
        ad.listener?.onAdClicked()
    }

    override fun onDismissed() {
        ad.listener?.onAdDismissed()
    }
}

/**
 * Reports a shown rewarded ad to its listener and fires its bid's trackers; a completed video
 * fires the reward URL and rewards the user.
 */
class RewardedActivityCallback(private val ad: CrackleRtbRewardedAd) : ShowCallback {
    override fun onDisplayed() {
        ad.ready = false
        CrackleRtbRewardedAd.fireUrl(ad, ad.bidResponse?.impressionTracker)
        ad.listener?.onAdDisplayed()
    }

    override fun onQuartile(quartile: Int) {
        CrackleRtbRewardedAd.fireUrl(ad, ad.bidResponse?.quartileTracker(quartile))
        if (quartile == 4) {
            CrackleRtbRewardedAd.fireUrl(ad, ad.bidResponse?.rwdUrl)
            ad.listener?.onUserRewarded(CrackleReward(1, "reward"))
        }
    }

    override fun onClicked() {
        CrackleRtbRewardedAd.fireUrl(ad, ad.bidResponse?.clickTracker)
        ad.listener?.onAdClicked()
    }

    override fun onDismissed() {
        ad.listener?.onAdDismissed()
    }
}

/** Reports a shown direct interstitial to its listener; it has no bid and no trackers. */
class DirectActivityCallback(private val ad: CrackleRtbInterstitialDirect) : ShowCallback {
    override fun onDisplayed() {
        ad.listener?.onAdDisplayed()
    }

    override fun onQuartile(quartile: Int) {}

    override fun onClicked() {
        ad.listener?.onAdClicked()
    }

    override fun onDismissed() {
        ad.listener?.onAdDismissed()
    }
}
