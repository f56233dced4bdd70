/*
 * Fills the cache with one ad of a unit from the first ready SSP. The unit's size id decides
 * between a full-screen load and a banner load.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context

object AdUnitCacher {
    /** Loads one ad of the unit, at any price, into [Utils.cacheAd]. */
    fun cache(adUnitInfo: AdUnitInfo, context: Context) {
        // Without a ready SSP nothing loads, and load failures below are ignored.
        val ssp = Utils.ssp() ?: return
        val format = AdFormat.forSizeId(adUnitInfo.sizeId)
        val requestId = System.currentTimeMillis().toString()
        val onLoaded: (CachedAd) -> Unit = { ad -> synchronized(Utils.cacheAd) { Utils.cacheAd.add(ad) } }
        if (format.fullScreen) {
            ssp.loadFullScreen(adUnitInfo, 0.0, requestId, onLoaded) {}
        } else {
            ssp.loadBanner(context, adUnitInfo, listOf(format), 0.0, requestId, onLoaded) {}
        }
    }
}
