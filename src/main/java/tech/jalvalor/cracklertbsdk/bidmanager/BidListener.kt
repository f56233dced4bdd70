package tech.jalvalor.cracklertbsdk.bidmanager

import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.error.AdError

/**
 * Answers of a [BidRequester], on the main thread.
 */
interface BidListener {
    /** [impressionId] is the id of the impression that the bid is for. */
    fun onBidReceived(bidResponse: BidResponse, impressionId: String)
    fun onBidFailed(error: AdError)
}
