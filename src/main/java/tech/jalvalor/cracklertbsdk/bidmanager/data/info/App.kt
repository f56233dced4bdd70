/*
 * The app block of a bid request: app id and package name.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.info

import kotlinx.serialization.Serializable

@Serializable
data class App(
    val id: String,
    val bundle: String
)
