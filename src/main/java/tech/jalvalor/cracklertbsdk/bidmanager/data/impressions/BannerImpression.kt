/*
 * The serialized banner impression: its id, the unit id as tagId, the floor and the allowed sizes.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.impressions

import kotlinx.serialization.Serializable
import tech.jalvalor.cracklertbsdk.format.AdSize

@Serializable
data class BannerImpression(
    val id: String,
    val tagId: String,
    val bidFloor: Double,
    val formats: List<AdSize>
)
