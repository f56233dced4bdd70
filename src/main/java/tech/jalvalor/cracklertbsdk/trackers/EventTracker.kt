/*
 * Logs errors about a bid to the URL that bid chose. Each send runs on its own IO coroutine and is
 * not awaited.
 */
package tech.jalvalor.cracklertbsdk.trackers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.bidmanager.BidInitializer
import tech.jalvalor.cracklertbsdk.bidmanager.BidRequester
import tech.jalvalor.cracklertbsdk.bidmanager.data.request.ErrorLog
import tech.jalvalor.cracklertbsdk.bidmanager.network.ApiClient

object EventTracker {

    /**
     * Sends an [ErrorLog] for the bid [trackingId] to [errorUrl]; an empty URL (the bid's logging
     * is off) sends nothing.
     */
    fun track(trackingId: String, message: String, errorUrl: String) {
        if (errorUrl.isEmpty()) return
        // The timestamp is epoch milliseconds as a decimal string, and the last field is sent
        // empty.
        val log = ErrorLog(trackingId, BidInitializer.appId, message, System.currentTimeMillis().toString(), "")
        CoroutineScope(Dispatchers.IO).launch {
            // The result of the call is not read, so a failed send goes unnoticed and the caller
            // never waits.
            ApiClient.requestLog(
                fullUrl = errorUrl,
                method = "POST",
                headers = emptyMap(),
                queryParams = emptyMap(),
                body = JSONObject(BidRequester.json.encodeToString(ErrorLog.serializer(), log)),
                encrypter = null,
                decrypter = null
            )
        }
    }
}
