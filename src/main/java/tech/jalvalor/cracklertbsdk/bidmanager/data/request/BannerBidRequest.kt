/*
 * Serializable banner bid request that bundles device, user, a single banner impression, app and
 * regulation data with a time limit and currency, while omidFlag and omidPv take defaults when
 * callers omit them.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.request

import kotlinx.serialization.Serializable
import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.BannerImpression
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.App
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.Device
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.Regulation
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.User

@Serializable
data class BannerBidRequest(
    val device: Device,
    val user: User,
    val imp: BannerImpression,
    val app: App,
    val tMax: Int,
    val cur: String,
    val regs: Regulation,
    val omidFlag: Boolean = true,
    val omidPv: String = "1.5.2"
) {
    /**
     * The empty companion gives extension functions a Companion to attach to.
     */
    companion object
}
