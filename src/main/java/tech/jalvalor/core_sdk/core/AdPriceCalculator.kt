package tech.jalvalor.core_sdk.core

object AdPriceCalculator {
    /**
     * The price an ad wins at: the bid it had to beat ([bidPrice] already holds the 0.01 step),
     * never above the ad's own eCPM; its eCPM when there was no bid to beat.
     */
    fun calculate(ad: CachedAd, bidPrice: Double): Double =
        if (bidPrice > 0.0) minOf(bidPrice, ad.adInfo.eCpm) else ad.adInfo.eCpm
}
