/*
 * Carries one interstitial bid request as a serializable value that bundles device, user, app,
 * regulation and impression data with a timeout and a currency.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.request

import kotlinx.serialization.Serializable
import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.InterstitialImpression
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.App
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.Device
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.Regulation
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.User

/**
 * Property names are used as the encoded keys, so renaming one changes the output; callers may
 * leave out omidFlag and omidPv and take their defaults.
 */
@Serializable
data class InterstitialBidRequest(
    val device: Device,
    val user: User,
    val imp: InterstitialImpression,
    val app: App,
    val tMax: Int,
    val cur: String,
    val regs: Regulation,
    val omidFlag: Boolean = true,
    val omidPv: String = "1.5.2",
)
