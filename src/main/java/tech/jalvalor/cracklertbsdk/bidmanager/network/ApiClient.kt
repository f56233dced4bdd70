/*
 * Exposes network calls as suspend functions that run on Dispatchers.IO and return a
 * DataState<String>. postBid sends a BidRequest to a fixed POST endpoint, and requestLog sends a
 * RequestLogTask built from a URL and parts the caller supplies. Both pass the optional encrypter
 * and decrypter through unchanged and return whatever query() yields. appendQuery is a separate,
 * non-suspending helper that builds query strings.
 */
package tech.jalvalor.cracklertbsdk.bidmanager.network

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {

    /* ---------- GET BID ---------- */
    @JvmStatic
    suspend fun postBid(
        headers: Map<String, String>?,
        body: JSONObject?,
        encrypter: Encrypter?,
        decrypter: Decrypter?
    ): DataState<String> = withContext(Dispatchers.IO) {
        // The endpoint is a relative path, and the method is always POST.
        BidRequest(
            endpoint = "getBid/v3",
            method = "POST",
            headers = headers,
            jsonBody = body,
            encrypter = encrypter,
            decrypter = decrypter,
        ).query()
    }

    /* ---------- helpers ---------- */
    // Appends the URL-encoded query parameters; returns an empty string if encoding fails.
    @JvmStatic
    fun appendQuery(url: String, query: Map<String, String>?): String = try {
        // A null or empty map returns the URL unchanged, with no trailing '?'.
        if (query.isNullOrEmpty()) {
            url
        } else {
            // Keys and values are encoded separately and joined in the map's iteration order. For
            // example, {"a b" to "x&y"} becomes "a+b=x%26y".
            val encoded = query.entries.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
            }
            "$url?$encoded"
        }
    } catch (e: Throwable) {
        ""
    }

    /* ---------- Logs ---------- */
    suspend fun requestLog(
        fullUrl: String,
        method: String,
        headers: Map<String, String>,
        queryParams: Map<String, String>,
        body: Any?,
        encrypter: Encrypter?,
        decrypter: Decrypter?
    ): DataState<String> = withContext(Dispatchers.IO) {
        RequestLogTask(
            url = fullUrl,
            method = method,
            headers = headers,
            queryParams = queryParams,
            jsonBody = body,
            encrypter = encrypter,
            decrypter = decrypter
        ).query()
    }
}
