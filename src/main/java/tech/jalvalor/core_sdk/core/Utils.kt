package tech.jalvalor.core_sdk.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicReference
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The SDK's shared state. The lists and the map are guarded by synchronizing on themselves.
 */
@SuppressLint("StaticFieldLeak")
object Utils {
    @Volatile
    var config = Config()

    /** The SSPs initialised and allowed to serve, by name. */
    val sspMap = mutableMapOf<String, SSP>()

    val handler = Handler(Looper.getMainLooper())

    val packageName = AtomicReference("")

    /** The application context, once the SDK has started. */
    @Volatile
    var appContext: Context? = null

    /** Loaded ads that no ad object holds yet. */
    val cacheAd = mutableListOf<CachedAd>()

    /** Banners shown from a returning unit, back to [cacheAd] when their view releases them. */
    val adReturnedCacheAd = mutableListOf<CachedAd>()

    val userAdUnitData = UserAdUnitStore()

    /**
     * The SSP's part of a value that holds one per SSP ("s2=a&s5=b" gives "b" for "s5="); a
     * value without that part is used whole.
     */
    fun buildKey(appId: String, keyParam: String): String =
        appId.split('&').firstOrNull { it.startsWith(keyParam) }?.removePrefix(keyParam) ?: appId

    fun buildUrl(baseUrl: String, keyParam: String): String = buildKey(baseUrl, keyParam)

    /** The SSP that loads ads: the first one ready. */
    fun ssp(): SSP? = synchronized(sspMap) { sspMap.values.firstOrNull() }

    /**
     * The configured unit [adUnitId] names or, without an id, the unit configured for [format];
     * otherwise a unit of that id and format with nothing configured.
     */
    fun createAdUnitInfo(format: AdFormat, adUnitId: String?): AdUnitInfo {
        val units = config.adUnits
        return units.firstOrNull { !adUnitId.isNullOrEmpty() && it.adUnitId == adUnitId }
            ?: units.firstOrNull { adUnitId.isNullOrEmpty() && it.sizeId == format.sizeId }
            ?: AdUnitInfo(adUnitId ?: "", format.sizeId)
    }

    /** Whether the SDK runs under a mediation host, whose every load needs its own answer. */
    fun isMediated(adUnitInfo: AdUnitInfo): Boolean = AdapterReporter.mediation.isNotEmpty()
}
