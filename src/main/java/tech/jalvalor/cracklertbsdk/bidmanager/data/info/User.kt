/*
 * Serializable value pairing a user id with a consent string.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.info

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val consent: String
) {
    companion object
}
