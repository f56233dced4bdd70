/*
 * An error value whose code and message are var, so holders can change them after creation.
 */
package tech.jalvalor.cracklertbsdk.error

data class AdError(
    var code: Int,
    var message: String,
)
