/*
 * Keeps an interstitial unit's id and floor price, and builds an impression under a given id.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.adrequests

import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.InterstitialImpression

class InterstitialAdRequest(val adUnitId: String, val floorPrice: Double) {
    fun createImpression(id: String) = InterstitialImpression(id, adUnitId, floorPrice)
}
