/*
 * Carries one rewarded bid request and matches the interstitial request field for field, except
 * that imp holds a RewardedImpression.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.request

import kotlinx.serialization.Serializable
import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.RewardedImpression
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.App
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.Device
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.Regulation
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.User

/**
 * kotlinx.serialization leaves default-valued fields such as omidFlag and omidPv out of its output
 * unless the encoder enables encodeDefaults.
 */
@Serializable
data class RewardedBidRequest(
    val device: Device,
    val user: User,
    val imp: RewardedImpression,
    val app: App,
    val tMax: Int,
    val cur: String,
    val regs: Regulation,
    val omidFlag: Boolean = true,
    val omidPv: String = "1.5.2",
)
