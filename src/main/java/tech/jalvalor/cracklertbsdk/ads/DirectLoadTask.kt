package tech.jalvalor.cracklertbsdk.ads

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.vast.VastAd

/** Parses the caller's VAST markup and reports the load on the main thread. */
internal suspend fun DirectLoadTask(ad: CrackleRtbInterstitialDirect, adm: String) {
    val vast = VastAd.parse(adm)
    withContext(Dispatchers.Main) {
        ad.vastData = vast
        if (vast != null) ad.listener?.onAdLoadSucceeded()
        else ad.listener?.onAdLoadFailed(AdError(100, "Invalid VAST"))
    }
}
