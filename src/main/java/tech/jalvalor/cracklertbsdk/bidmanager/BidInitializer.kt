package tech.jalvalor.cracklertbsdk.bidmanager

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.bidmanager.network.ApiClient
import tech.jalvalor.cracklertbsdk.bidmanager.network.BidRequest
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbSdkInitListener

/**
 * Asks the server whether it knows the app id. The base URL of every call is the app's
 * crackle_url meta-data.
 */
@SuppressLint("StaticFieldLeak")
object BidInitializer {

    @Volatile
    var appId = ""

    @Volatile
    var baseUrl = ""

    /** The application context, for the device and app blocks of the bid requests. */
    @Volatile
    var context: Context? = null

    fun initialize(context: Context, appId: String, listener: CrackleRtbSdkInitListener) {
        this.context = context.applicationContext
        this.appId = appId
        baseUrl = metaData(context, "crackle_url") ?: ""
        CoroutineScope(Dispatchers.IO).launch {
            val state = BidRequest(
                endpoint = ApiClient.appendQuery("sdk/init", mapOf("appId" to appId)),
                method = "GET",
                headers = null,
                jsonBody = null,
                encrypter = null,
                decrypter = null,
            ).query()
            withContext(Dispatchers.Main) {
                if (state.data != null) listener.onInitSuccess() else listener.onInitFailed()
            }
        }
    }
}

/** A string from the app's manifest meta-data, or null. */
internal fun metaData(context: Context, name: String): String? =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString(name)
