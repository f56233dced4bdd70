package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

interface CrackleAdViewAdListener {
    /** [eCpm] is 0.0 unless the app's config turns eCPM reporting on. */
    fun onAdLoaded(eCpm: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdClicked()
}
