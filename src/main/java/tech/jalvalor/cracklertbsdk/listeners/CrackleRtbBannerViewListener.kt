/*
 * Callbacks for a banner's load result, with price and size, its load failures and its clicks.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.error.AdError

interface CrackleRtbBannerViewListener {
    fun onAdLoaded(adData: AdData)
    fun onAdLoadFailed(error: AdError)
    fun onAdClicked()
}
