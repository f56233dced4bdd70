/*
 * The serialized rewarded impression, whose rwdd flag defaults to 1.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.impressions

import kotlinx.serialization.Serializable

@Serializable
data class RewardedImpression(
    val id: String,
    val tagId: String,
    val bidFloor: Double,
    val rwdd: Int = 1
)
