/*
 * Builds one JSON bid request from device, user, app, regulation and impression data, then posts
 * it on an IO coroutine. The body is encoded in the constructor, so BidInitializer.initialize must
 * have set the context before any constructor runs, or context() throws. request() turns the
 * answer into a bid or an error and hands it to the listener on the main thread.
 */
package tech.jalvalor.cracklertbsdk.bidmanager

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.bidmanager.adrequests.BannerAdRequest
import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.InterstitialImpression
import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.RewardedImpression
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.App
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.Device
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.Regulation
import tech.jalvalor.cracklertbsdk.bidmanager.data.info.User
import tech.jalvalor.cracklertbsdk.bidmanager.data.request.BannerBidRequest
import tech.jalvalor.cracklertbsdk.bidmanager.data.request.InterstitialBidRequest
import tech.jalvalor.cracklertbsdk.bidmanager.data.request.RewardedBidRequest
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.bidmanager.network.ApiClient
import tech.jalvalor.cracklertbsdk.error.AdError

/**
 * Sends one bid request for one impression and answers [listener] on the main thread: the bid,
 * or an [AdError] for no bid (204), an HTTP or network error (code 2) and a response that does
 * not decode (code 3).
 */
class BidRequester private constructor(private val impressionId: String, private val body: String) {

    companion object {
        /** The next impression id; shared by every ad type. */
        var idCounter = 0

        /**
         * An empty 2xx body comes back from httpQuery as "", which request() reports with this
         * code, like HTTP 204.
         */
        const val NO_BID = 204
        const val NETWORK_ERROR = 2
        const val INVALID_RESPONSE = 3

        /**
         * encodeDefaults writes defaulted fields such as instl and rwdd into the body.
         * ignoreUnknownKeys lets a response carry fields that BidResponse lacks. EventTracker also
         * uses this encoder.
         */
        internal val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
        private const val T_MAX = 1000
        private const val CURRENCY = "USD"

        /**
         * Every builder below reads BidInitializer at call time, so they reflect the current app
         * id and context.
         */
        private fun context(): Context =
            BidInitializer.context ?: throw IllegalStateException("CrackleRtbSdk.init has not run")

        private fun app() = App(BidInitializer.appId, context().packageName)

        /**
         * Screen size in dp, rounded down: 1080 px at density 2.625 gives 411.
         */
        private fun device() = context().resources.displayMetrics.let { metrics ->
            Device(
                os = "android",
                osv = Build.VERSION.RELEASE ?: "",
                make = Build.MANUFACTURER ?: "",
                model = Build.MODEL ?: "",
                w = (metrics.widthPixels / metrics.density).toInt(),
                h = (metrics.heightPixels / metrics.density).toInt(),
                language = Locale.getDefault().language
            )
        }

        /**
         * The user id is the device's ANDROID_ID, or empty when it is null.
         */
        private fun user() = User(
            id = Settings.Secure.getString(context().contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            consent = ""
        )

        private fun regs() = Regulation(CrackleRtbSdk.coppaConsent)
    }

    /**
     * The listener is read only when the answer arrives, so one set after request() still gets it.
     */
    var listener: BidListener? = null

    /**
     * The counter is post-incremented, so the first banner request gets id "0" and the next gets
     * "1".
     */
    constructor(request: BannerAdRequest) : this((idCounter++).toString(), request)

    /**
     * The private constructor puts the same id on the impression and in impressionId, which goes
     * back to the listener.
     */
    private constructor(id: String, request: BannerAdRequest) : this(
        id,
        json.encodeToString(
            BannerBidRequest.serializer(),
            BannerBidRequest(device(), user(), request.createImpression(id), app(), T_MAX, CURRENCY, regs())
        )
    )

    /**
     * Interstitial and rewarded requests keep the id their impression already carries, not the
     * counter.
     */
    constructor(impression: InterstitialImpression) : this(
        impression.id,
        json.encodeToString(
            InterstitialBidRequest.serializer(),
            InterstitialBidRequest(device(), user(), impression, app(), T_MAX, CURRENCY, regs())
        )
    )

    constructor(impression: RewardedImpression) : this(
        impression.id,
        json.encodeToString(
            RewardedBidRequest.serializer(),
            RewardedBidRequest(device(), user(), impression, app(), T_MAX, CURRENCY, regs())
        )
    )

    fun request() {
        CoroutineScope(Dispatchers.IO).launch {
            // The body string is parsed back into a JSONObject and sent with no headers,
            // encryption or decryption.
            val state = ApiClient.postBid(null, JSONObject(body), null, null)
            val data = state.data
            // Null data is checked before blank data, so a failed call never counts as a no-bid.
            val result: Any = when {
                data == null -> AdError(NETWORK_ERROR, state.error ?: "Network error")
                data.isBlank() -> AdError(NO_BID, "No bid")
                else -> try {
                    // A body that fails to decode becomes INVALID_RESPONSE with the parser's
                    // message, instead of an exception on the IO thread.
                    json.decodeFromString(BidResponse.serializer(), data)
                } catch (e: Exception) {
                    AdError(INVALID_RESPONSE, "Invalid bid response: ${e.message}")
                }
            }
            withContext(Dispatchers.Main) {
                when (result) {
                    is BidResponse -> listener?.onBidReceived(result, impressionId)
                    is AdError -> listener?.onBidFailed(result)
                }
            }
        }
    }
}
