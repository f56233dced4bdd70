package tech.jalvalor.core_sdk.core

object AdFactory {
    /**
     * A cached ad of the unit worth at least [price], left in the cache; null when there is none.
     * [format] is the kind of ad asked for, which the unit's own format already fixes.
     */
    fun create(adUnitInfo: AdUnitInfo, price: Double, format: AdFormat): CachedAd? =
        synchronized(Utils.cacheAd) {
            Utils.cacheAd.firstOrNull {
                it.adUnitInfo.adUnitId == adUnitInfo.adUnitId &&
                    it.adUnitInfo.sizeId == adUnitInfo.sizeId &&
                    it.adInfo.eCpm >= price
            }
        }
}
