/*
 * Callbacks for an RTB interstitial's life: the load result with price and currency, a show
 * failure, display, click and dismissal.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.error.AdError

interface CrackleRtbInterstitialAdListener {
    fun onAdLoadSucceeded(adData: AdDataInterstitial)
    fun onAdLoadFailed(error: AdError)
    fun onAdFailedToDisplay(message: String)
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdDismissed()
}
