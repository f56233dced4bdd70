/*
 * Keeps a banner unit's id, floor price and sizes. createImpression stamps them with the caller's
 * id and copies the size list.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.adrequests

import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.BannerImpression
import tech.jalvalor.cracklertbsdk.format.AdSize

class BannerAdRequest(val adUnitId: String, val floorPrice: Double, val sizes: List<AdSize>) {
    fun createImpression(id: String) = BannerImpression(id, adUnitId, floorPrice, sizes.toList())
}
