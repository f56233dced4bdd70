package tech.jalvalor.cracklertbsdk.bidmanager.network

/**
 * A call to a full URL with the query parameters appended; a body other than null is sent as its
 * text.
 */
class RequestLogTask(
    private val url: String,
    private val method: String,
    private val headers: Map<String, String>,
    private val queryParams: Map<String, String>,
    private val jsonBody: Any?,
    private val encrypter: Encrypter?,
    private val decrypter: Decrypter?,
) {
    fun query(): DataState<String> = httpQuery(
        ApiClient.appendQuery(url, queryParams), method, headers, jsonBody?.toString(), encrypter, decrypter
    )
}
