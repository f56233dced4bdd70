package tech.jalvalor.cracklertbsdk.redirecthandler

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a click URL in the app that handles it, such as the browser.
 */
class RedirectHandler(private val context: Context) {
    fun open(url: String) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {
        }
    }
}
