/*
 * Holds one decoded bid: its price and currency, ad markup, creative size, tracking URLs, expiry
 * and related flags.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.data.response

import kotlinx.serialization.Serializable

/**
 * No property has a default or nullable type, so decoding fails if any key is missing or null.
 */
@Serializable
data class BidResponse(
    val price: Double,
    val adm: String,
    val cur: String,
    val demandPartner: String,
    val creativeWidth: Int,
    val creativeHeight: Int,
    val clickTracker: String,
    val impressionTracker: String,
    val firstQuarterTracker: String,
    val secondQuarterTracker: String,
    val thirdQuarterTracker: String,
    val fourthQuarterTracker: String,
    val expiryTime: Int,
    val logEnabled: Int,
    val rwdUrl: String,
    val viewabilityUrl: String
)
