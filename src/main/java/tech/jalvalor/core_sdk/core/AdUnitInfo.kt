package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * An ad unit as the config describes it.
 */
@Serializable
data class AdUnitInfo(
    val adUnitId: String = "",
    /** The [AdFormat.sizeId] of the ads the unit serves. */
    val sizeId: String = "",
    /** 0 and 1: a view keeps the banners it takes; other values return them to the cache. */
    val adType: Int = 0,
    /** How many ads are kept cached; 0 caches none. */
    val count: Int = 0,
    /** Milliseconds after start-up before the cache is filled. */
    val delay: Long = 0L,
    /** Seconds between banner refreshes; 0 turns refresh off. */
    val refreshInterval: Int = 0,
)
