/*
 * The regulation block, carrying the SDK's COPPA setting as an integer.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.info

import kotlinx.serialization.Serializable

@Serializable
data class Regulation(
    val coppa: Int
)
