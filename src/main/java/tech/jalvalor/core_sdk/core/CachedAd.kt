package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.data.CrackleReward

/**
 * A loaded ad. [ad] is the SSP's own object; for a banner it is listOf(view, bannerObject).
 */
class CachedAd(
    val adUnitInfo: AdUnitInfo,
    val sspId: String,
    val ad: Any,
    val adInfo: AdInfo,
    val requestId: String,
) {
    /** Where a full-screen ad's show events go: the listener of the ad object that holds it. */
    @Volatile
    var listener: CrackleAdListener? = null

    /** Where a full-screen ad's reward goes. */
    @Volatile
    var onReward: ((CrackleReward) -> Unit)? = null
}

class AdInfo(val eCpm: Double)
