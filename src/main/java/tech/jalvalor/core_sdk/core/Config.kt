package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * The app's config, fetched from the server by the app key.
 */
@Serializable
data class Config(
    val key: String = "",
    val baseUrl: String = "",
    /** The SSPs to initialise, by id. */
    val ssps: List<String> = emptyList(),
    /** The SSPs that may serve once initialised. */
    val initializedSsps: List<String> = emptyList(),
    val adUnits: List<AdUnitInfo> = emptyList(),
    val cacheTime: Long = 0L,
    val debugMode: Boolean = false,
    val adTagEnabled: Boolean = false,
    val ecpmEnabled: Boolean = false,
)
