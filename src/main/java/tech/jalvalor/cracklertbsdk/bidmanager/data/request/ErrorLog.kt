/*
 * Serializable error record tying a message and timestamp string to bid, app and dpName.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.request

import kotlinx.serialization.Serializable

@Serializable
data class ErrorLog(
    val bidId: String,
    val appId: String,
    val errMsg: String,
    val timeStamp: String,
    val dpName: String
) {
    companion object
}
