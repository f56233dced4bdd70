package tech.jalvalor.core_sdk.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import tech.jalvalor.core_sdk.BuildConfig
import tech.jalvalor.cracklertbsdk.bidmanager.network.ApiClient

object ErrorLogger {

    /** Reports an error to the server's sdk/error; nothing is sent before the base URL is known. */
    fun log(message: String, tag: String) {
        post("sdk/error", JSONObject().put("tag", tag).put("message", message))
    }

    /** Posts [body] to [endpoint] of the base URL with the mediation, package and SDK version. */
    internal fun post(endpoint: String, body: JSONObject) {
        val baseUrl = Utils.config.baseUrl
        if (baseUrl.isEmpty()) return
        body.put("mediation", AdapterReporter.mediation)
            .put("packageName", Utils.packageName.get())
            .put("sdkVersion", BuildConfig.CORE_SDK_VERSION)
        CoroutineScope(Dispatchers.IO).launch {
            ApiClient.requestLog(baseUrl + endpoint, "POST", emptyMap(), emptyMap(), body, null, null)
        }
    }
}
