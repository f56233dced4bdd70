/*
 * Holds process-wide SDK state: an initialized flag, set only after BidInitializer reports
 * success, and a COPPA consent value stored for other code to read. Ad loads check isInitialized,
 * so callers run init and wait for success before loading.
 */
package tech.jalvalor.cracklertbsdk

import android.content.Context
import tech.jalvalor.cracklertbsdk.bidmanager.BidInitializer
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbSdkInitListener

object CrackleRtbSdk {

    var coppaConsent = 0

    var initialized = false

    fun init(context: Context, appId: String, listener: CrackleRtbSdkInitListener) {
        try {
            // Wraps the caller's listener so the flag is set before the caller hears of success.
            val crackleListener = object : CrackleRtbSdkInitListener {
                override fun onInitSuccess() {
                    initialized = true
                    listener.onInitSuccess()
                }

                override fun onInitFailed() {
                    listener.onInitFailed()
                }
            }

            BidInitializer.initialize(context, appId, crackleListener)
        } catch (_: Throwable) {
        }
    }

    fun isInitialized(): Boolean {
        return try {
            initialized
        } catch (_: Throwable) {
            false
        }
    }

    fun setCoppa(consent: Int) {
        coppaConsent = consent
    }

}
