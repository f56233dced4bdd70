/*
 * An error a load or show reports to a listener: a code and its message.
 */
package tech.jalvalor.core_sdk

data class AdsError(
    val code: Int,
    val message: String,
)
