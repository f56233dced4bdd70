package tech.jalvalor.core_sdk.core

import java.util.Collections

/**
 * Bid statistics of one ad unit: loads at a sent bid price, losses and wins.
 */
data class UserAdUnitData(
    val adUnitId: String,
    var loadCount: Int = 0,
    var loadPriceSum: Double = 0.0,
    var lossCount: Int = 0,
    var lossPriceSum: Double = 0.0,
    var winCount: Int = 0,
    var winPriceSum: Double = 0.0,
)

class UserAdUnitStore {
    val units: MutableList<UserAdUnitData> = Collections.synchronizedList(mutableListOf())
}
