/*
 * The device block: OS, version, maker, model, screen size in dp and language.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.info

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val os: String,
    val osv: String,
    val make: String,
    val model: String,
    val w: Int,
    val h: Int,
    val language: String
)
