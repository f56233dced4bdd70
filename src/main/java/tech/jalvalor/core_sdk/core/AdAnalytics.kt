package tech.jalvalor.core_sdk.core

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object AdAnalytics {
    /** When the session started: the SDK's start, then each return of the app to the foreground. */
    val startTime = AtomicLong(0L)

    /** Reports a load request of the ad unit, with the time since the session started. */
    fun trackLoad(adUnitId: String) {
        ErrorLogger.post(
            "sdk/analytics",
            JSONObject().put("adUnitId", adUnitId)
                .put("sessionMs", System.currentTimeMillis() - startTime.get())
        )
    }
}
