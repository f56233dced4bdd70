package tech.jalvalor.core_sdk.ads

import android.app.Activity
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.cracklertbsdk.data.CrackleReward

/** The load and show callbacks that the rewarded ads hand to the AdController. */

/** The price a load reports: the ad's eCPM where the config turns eCPM reporting on, else 0.0. */
internal fun loadedPrice(ad: CachedAd) = if (Utils.config.ecpmEnabled) ad.adInfo.eCpm else 0.0

/** Drops the ad that the rewarded ad holds. */
class RewardedLoadScrubber(private val ad: CrackleRewardedAd) : () -> Unit {
    override fun invoke() {
        ad.cachedAd = null
    }
}

typealias RewardedShowScrubber = RewardedLoadScrubber

class RewardedLoadFailedCallback(private val ad: CrackleRewardedAd) : (AdsError) -> Unit {
    override fun invoke(error: AdsError) {
        ad.adListener?.onAdFailedToLoad(error)
    }
}

class RewardedLoadSucceededCallback(private val ad: CrackleRewardedAd) : (CachedAd) -> Unit {
    override fun invoke(cachedAd: CachedAd) {
        ad.cachedAd = cachedAd
        ad.adListener?.onAdLoaded(loadedPrice(cachedAd))
    }
}

/** Hands the reward to the rewarded ad's listener on the thread of the activity that showed it. */
class RewardedShowCallback(private val activity: Activity, private val ad: CrackleRewardedAd) : (CrackleReward) -> Unit {
    override fun invoke(reward: CrackleReward) {
        activity.runOnUiThread { ad.rewardListener?.onUserRewarded(reward) }
    }
}

class RewardedInterstitialLoadScrubber(private val ad: CrackleRewardedInterstitialAd) : () -> Unit {
    override fun invoke() {
        ad.cachedAd = null
    }
}

typealias RewardedInterstitialShowScrubber = RewardedInterstitialLoadScrubber

class RewardedInterstitialLoadFailedCallback(private val ad: CrackleRewardedInterstitialAd) : (AdsError) -> Unit {
    override fun invoke(error: AdsError) {
        ad.adListener?.onAdFailedToLoad(error)
    }
}

class RewardedInterstitialLoadSucceededCallback(private val ad: CrackleRewardedInterstitialAd) : (CachedAd) -> Unit {
    override fun invoke(cachedAd: CachedAd) {
        ad.cachedAd = cachedAd
        ad.adListener?.onAdLoaded(loadedPrice(cachedAd))
    }
}

class RewardedInterstitialShowCallback(
    private val activity: Activity,
    private val ad: CrackleRewardedInterstitialAd,
) : (CrackleReward) -> Unit {
    override fun invoke(reward: CrackleReward) {
        activity.runOnUiThread { ad.rewardListener?.onUserRewarded(reward) }
    }
}
