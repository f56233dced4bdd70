/*
 * Callbacks for an RTB rewarded ad's life. onUserRewarded comes once a video completes, right
 * after that ad's fourth-quartile tracker and reward URL fire.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.error.AdError

interface CrackleRtbRewardedAdListener {
    fun onAdLoadSucceeded(adData: AdDataRewarded)
    fun onAdLoadFailed(error: AdError)
    fun onAdFailedToDisplay(message: String)
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdDismissed()
    fun onUserRewarded(reward: CrackleReward)
}
