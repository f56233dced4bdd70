/*
 * Starts the ad SDK once, runs caller callbacks once at least one SSP is ready, and pre-caches ad
 * units. initialize runs or queues the callback, then on its first call only installs a chaining
 * crash handler, records start data and launches SdkInitCoroutine on IO. initSspsAfterApiCall
 * initializes each listed SSP, and each completion goes through onSspInitialized. That method
 * records the SSP, prunes unlisted ones, flushes queued callbacks and may start caching a single
 * time. Utils.sspMap and pendingInitializers are shared across threads and are always locked in
 * that order.
 */
package tech.jalvalor.core_sdk

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.core.AdAnalytics
import tech.jalvalor.core_sdk.core.ActivityTracker
import tech.jalvalor.core_sdk.core.AdUnitCacher
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.SdkInitCoroutine
import tech.jalvalor.core_sdk.core.SspInitConfig
import tech.jalvalor.core_sdk.core.SspRegistry
import tech.jalvalor.core_sdk.core.Utils
import tech.jalvalor.core_sdk.ssp.SSP

object CrackleSdk {

    /**
     * Set by the first initialize call. Later calls only handle their callback.
     */
    internal val sdkInitialized = AtomicBoolean(false)
    /**
     * Ensures cacheAdUnits is scheduled at most once.
     */
    private val cachingStarted = AtomicBoolean(false)
    // Callbacks waiting until at least one SSP has been initialized
    private val pendingInitializers = Collections.synchronizedList(mutableListOf<Runnable>())

    /**
     * Posts count cache jobs per ad unit on Utils.handler, each after that unit's delay in
     * milliseconds. For example, count 3 with delay 500 posts three caches that all run at 500 ms.
     * Units with count zero or less are skipped.
     */
    private fun cacheAdUnits(context: Context) {
        try {
            Utils.config.adUnits.forEach { adUnitInfo ->
                if (adUnitInfo.count > 0) {
                    repeat(adUnitInfo.count) {
                        Utils.handler.postDelayed({
                            cacheAdUnit(adUnitInfo, context)
                        }, adUnitInfo.delay)
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(e, 10).joinToString("\n"),
                "CACHE_ADS_EXCEPTION"
            )
        }
    }

    /**
     * appId comes from Utils.config.key. When that is empty, it comes from the crackle_key
     * manifest meta-data, falling back to an empty string.
     */
    internal fun initSspsAfterApiCall(context: Context, sspList: ArrayList<String>) {
        try {
            sspList.forEach { sspId ->
                val appId = Utils.config.key.ifEmpty {
                    context.packageManager?.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    )?.metaData?.getString("crackle_key") ?: ""
                }
                // Ids with no entry in SspRegistry.ssps are skipped.
                SspRegistry.ssps[sspId]?.let { ssp ->
                    val keyParam = when (ssp.name) {
                        "9" -> "s2="
                        "12" -> "s5="
                        "15" -> "s6="
                        else -> "s${ssp.name}="
                    }
                    // Each SSP gets a key and URL built with its own parameter prefix. The
                    // completion callback is what feeds onSspInitialized.
                    ssp.init(
                        context,
                        Utils.buildKey(appId, keyParam),
                        Utils.buildUrl(Utils.config.baseUrl, keyParam),
                        SspInitConfig()
                    ) {
                        onSspInitialized(context, ssp)
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(e, 10).joinToString("\n"),
                "addSSPAfterAPICall_EXCEPTION"
            )
        }
    }

    /**
     * Runs each time an SSP finishes its init.
     */
    private fun onSspInitialized(context: Context, ssp: SSP) {
        try {
            synchronized(Utils.sspMap) {
                Utils.sspMap[ssp.name] = ssp
            }

            // Drops every sspMap entry whose name is not in Utils.config.initializedSsps. This can
            // include the SSP just added, so the flush below only sees listed SSPs.
            removeUninitializedSsps()

            synchronized(Utils.sspMap) {
                if (Utils.sspMap.isNotEmpty()) {
                    // Each queued callback runs under both locks and is removed after it runs. A
                    // callback that throws stays queued, and the outer catch logs the exception.
                    synchronized(pendingInitializers) {
                        val iterator = pendingInitializers.iterator()
                        while (iterator.hasNext()) {
                            iterator.next().run()
                            iterator.remove()
                        }
                    }
                }
            }

            // Caching starts only when this SSP supports it and either a cache time is set or,
            // with cacheTime 0, the SSP has a default ad unit.
            if (!cachingStarted.get() && ssp.isCachingSupported()) {
                val shouldStartCaching = when {
                    Utils.config.cacheTime == 0L -> ssp.isDefaultAdUnitExists()
                    else -> true
                }

                // compareAndSet lets only one of two SSPs that finish together start it.
                if (shouldStartCaching && cachingStarted.compareAndSet(false, true)) {
                    cacheAdUnits(context)
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(e, 10).joinToString("\n"),
                "onSspInitialized_EXCEPTION"
            )
        }
    }

    private fun handleUncaughtException(
        existingHandler: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        throwable: Throwable
    ) {
        // Only crashes with a tech.jalvalor frame are logged, and only in debug mode. The previous
        // handler still gets every crash.
        val shouldLog = throwable.stackTrace.any { element ->
            element.className.contains("tech.jalvalor")
        }
        if (shouldLog) {
            if (Utils.config.debugMode) {
                ErrorLogger.log(
                    "thread=${thread}&throwable=${ExceptionFormatter.format(throwable, 10).joinToString("\n")}",
                    "UncaughtExceptionHandler_EXCEPTION"
                )
                // Delays handing the crash to the previous handler by one second after logging. An
                // interruption of the sleep is ignored.
                try {
                    Thread.sleep(1000)
                } catch (_: Throwable) {
                }
            }
        }
        // The earlier handler gets the crash whether or not it was logged.
        existingHandler?.uncaughtException(thread, throwable)
    }

    private fun cacheAdUnit(adUnitInfo: AdUnitInfo, context: Context) =
        AdUnitCacher.cache(adUnitInfo, context)

    /**
     * Removing through the key iterator also removes the entry from sspMap, and the lock keeps
     * other threads from changing the map meanwhile.
     */
    private fun removeUninitializedSsps() {
        try {
            synchronized(Utils.sspMap) {
                val iterator = Utils.sspMap.keys.iterator()
                while (iterator.hasNext()) {
                    val sspName = iterator.next()
                    val isInitialized = Utils.config.initializedSsps.contains(sspName)
                    if (!isInitialized) {
                        iterator.remove()
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(e, 10).joinToString("\n"),
                "removeSSPIfInitialized_EXCEPTION"
            )
        }
    }

    /**
     * Allows third-party cookies, enables JavaScript and DOM storage, and lets media play without
     * a gesture. It then registers the view with the registry entries keyed "3" and "14" when they
     * exist.
     */
    fun initWebViewForAds(view: WebView) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        SspRegistry.ssps["3"]?.registerWebView(view)
        SspRegistry.ssps["14"]?.registerWebView(view)
    }

    /**
     * The callback runs now if any SSP is ready, otherwise it is queued for onSspInitialized. This
     * happens on every call, before the once-only setup.
     */
    fun initialize(context: Context, function: Runnable) {
        try {
            synchronized(Utils.sspMap) {
                if (Utils.sspMap.isNotEmpty()) {
                    function.run()
                } else {
                    synchronized(pendingInitializers) {
                        pendingInitializers.add(function)
                    }
                }
            }

            // getAndSet lets only the first call run the setup below, even when calls race.
            if (sdkInitialized.getAndSet(true)) return

            try {
                val existingExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
                // Wraps the previous default handler so crashes still reach it.
                Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                    handleUncaughtException(existingExceptionHandler, thread, throwable)
                }
            } catch (e: Throwable) {
                ErrorLogger.log(
                    e.stackTraceToString().lineSequence().take(10).joinToString("\n"),
                    "UncaughtExceptionHandler_SETUP_EXCEPTION"
                )
            }

            Utils.packageName.set(context.packageName)
            AdAnalytics.startTime.set(System.currentTimeMillis())
            (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
                ActivityTracker()
            )
            // SdkInitCoroutine runs on the IO dispatcher in the process lifecycle scope, so
            // initialize returns without waiting for it.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                SdkInitCoroutine(context)
            }
        } catch (e: Throwable) {
            ErrorLogger.log(
                ExceptionFormatter.format(e, 10).joinToString("\n"),
                "INIT_EXCEPTION"
            )
        }
    }
}
