package tech.jalvalor.cracklertbsdk.format

import kotlinx.serialization.Serializable

/**
 * A banner size in dp, sent as one of the banner impression's formats.
 */
@Serializable
data class AdSize(
    val w: Int,
    val h: Int
)
