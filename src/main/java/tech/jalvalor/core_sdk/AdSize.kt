/*
 * Models the ad sizes a request can ask for as a sealed set: fixed objects, width-based adaptive
 * sizes, and explicit width-and-height custom sizes.
 */
package tech.jalvalor.core_sdk

sealed class AdSize {
    object LEADERBOARD : AdSize()
    object RECTANGLE : AdSize()
    data class ADAPTIVE(val width: Int) : AdSize() {
        /**
         * Calling an ADAPTIVE value with a position yields its collapsible form and keeps the
         * width. LARGE and BANNER do the same but carry only the position.
         */
        operator fun invoke(position: String): AdSize = CollapsibleAdaptive(width, position)
        data class CollapsibleAdaptive(val width: Int, val position: String) : AdSize()
    }
    object LARGE : AdSize() {
        operator fun invoke(position: String): AdSize = CollapsibleLargeBanner(position)
        data class CollapsibleLargeBanner(val position: String) : AdSize()
    }
    object BANNER : AdSize() {
        operator fun invoke(position: String): AdSize = CollapsibleBanner(position)
        data class CollapsibleBanner(val position: String) : AdSize()
    }

    data class CUSTOM(val width: Int, val height: Int) : AdSize()
}
