/*
 * The serialized interstitial impression, whose instl flag defaults to 1.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.impressions

import kotlinx.serialization.Serializable

@Serializable
data class InterstitialImpression(
    val id: String,
    val tagId: String,
    val bidFloor: Double,
    val instl: Int = 1
)
