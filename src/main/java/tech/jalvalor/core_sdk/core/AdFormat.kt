package tech.jalvalor.core_sdk.core

/**
 * What an ad is requested as. [sizeId] names the kind, the same for every instance of it; sizes
 * are in dp, and full-screen formats have none.
 */
sealed class AdFormat(val sizeId: String, val width: Int, val height: Int) {
    class BannerFormat(val position: String? = null) : AdFormat("U", 320, 50)
    class LargeBannerFormat(val position: String? = null) : AdFormat("LU", 320, 100)
    object RectangleFormat : AdFormat("RU", 300, 250)
    object LeaderboardFormat : AdFormat("LeU", 728, 90)
    class AdaptiveFormat(width: Int, val position: String? = null) : AdFormat("AU", width, 50)
    class CustomFormat(width: Int, height: Int) : AdFormat("CU", width, height)

    object RewardedFormat : AdFormat("R", 0, 0)
    object RewardedInterstitialFormat : AdFormat("RI", 0, 0)
    object InterstitialFormat : AdFormat("I", 0, 0)

    val fullScreen: Boolean
        get() = this is RewardedFormat || this is RewardedInterstitialFormat || this is InterstitialFormat

    companion object {
        /** The format a configured unit's [sizeId] names; a banner when it names none. */
        fun forSizeId(sizeId: String): AdFormat =
            listOf(
                LargeBannerFormat(), RectangleFormat, LeaderboardFormat,
                RewardedFormat, RewardedInterstitialFormat, InterstitialFormat,
            ).firstOrNull { it.sizeId == sizeId } ?: BannerFormat()
    }
}
