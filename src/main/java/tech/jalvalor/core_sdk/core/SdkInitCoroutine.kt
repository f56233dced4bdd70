package tech.jalvalor.core_sdk.core

import android.content.Context
import kotlinx.serialization.json.Json
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.cracklertbsdk.bidmanager.metaData
import tech.jalvalor.cracklertbsdk.bidmanager.network.ApiClient

private val json = Json { ignoreUnknownKeys = true }

/**
 * Fetches the app's config by its crackle_key from the server at crackle_url, then initialises
 * the SSPs it lists. A failure is reported and leaves the SDK's callbacks queued.
 */
internal suspend fun SdkInitCoroutine(context: Context) {
    Utils.appContext = context.applicationContext
    val key = metaData(context, "crackle_key") ?: ""
    val baseUrl = metaData(context, "crackle_url") ?: ""
    Utils.config = Utils.config.copy(key = key, baseUrl = baseUrl)
    val state = ApiClient.requestLog(baseUrl + "sdk/config", "GET", emptyMap(), mapOf("key" to key), null, null, null)
    val config = try {
        json.decodeFromString(Config.serializer(), state.data ?: throw IllegalStateException(state.error))
    } catch (e: Exception) {
        ErrorLogger.log("config for key $key: ${e.message}", "CONFIG_EXCEPTION")
        return
    }
    Utils.config = config.copy(key = config.key.ifEmpty { key }, baseUrl = config.baseUrl.ifEmpty { baseUrl })
    CrackleSdk.initSspsAfterApiCall(context, ArrayList(config.ssps))
}
