/*
 * Has the same two fields as AdDataInterstitial but is kept as a separate type.
 */
package tech.jalvalor.cracklertbsdk.data

data class AdDataRewarded(
    val cpm: Double,
    val cur: String,
)
