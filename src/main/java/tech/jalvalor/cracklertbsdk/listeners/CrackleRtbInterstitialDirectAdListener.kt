/*
 * Callbacks for a direct interstitial's life; its load success carries no price data.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.error.AdError

interface CrackleRtbInterstitialDirectAdListener {
    fun onAdLoadSucceeded()
    fun onAdLoadFailed(error: AdError)
    fun onAdFailedToDisplay()
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdDismissed()
}
