package tech.jalvalor.cracklertbsdk.bidmanager.network

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.bidmanager.BidInitializer

/**
 * A call to the server, the endpoint taken relative to the base URL (the app's crackle_url).
 */
class BidRequest(
    private val endpoint: String,
    private val method: String,
    private val headers: Map<String, String>?,
    private val jsonBody: JSONObject?,
    private val encrypter: Encrypter?,
    private val decrypter: Decrypter?,
) {
    fun query(): DataState<String> {
        val baseUrl = BidInitializer.baseUrl
        if (baseUrl.isEmpty()) return DataState.error("crackle_url is not set")
        return httpQuery(baseUrl + endpoint, method, headers, jsonBody?.toString(), encrypter, decrypter)
    }
}

/**
 * Sends one request. A 2xx answer gives its body (an empty body, as with 204, gives ""); any
 * other status or a failure to connect gives an error.
 */
internal fun httpQuery(
    url: String,
    method: String,
    headers: Map<String, String>?,
    body: String?,
    encrypter: Encrypter?,
    decrypter: Decrypter?,
): DataState<String> = try {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write((encrypter?.encrypt(body) ?: body).toByteArray()) }
        }
        val code = connection.responseCode
        if (code in 200..299) {
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            DataState.success(decrypter?.decrypt(text) ?: text)
        } else {
            DataState.error("HTTP $code")
        }
    } finally {
        connection.disconnect()
    }
} catch (e: Exception) {
    DataState.error(e.toString())
}
