package tech.jalvalor.cracklertbsdk.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows an HTML creative in a WebView. The creative's mraid.open(url), and any link it follows,
 * reach [openListener]; mraid.close() reaches [closeListener]. [executeJs] runs once the page has
 * loaded.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class MraidController(
    context: Context,
    private val openListener: (String) -> Unit,
    private val closeListener: () -> Unit,
    private val executeJs: List<String>,
) {
    val webView = WebView(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(Bridge(), BRIDGE)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                openListener(request.url.toString())
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                executeJs.filter { it.isNotEmpty() }.forEach { view.evaluateJavascript(it, null) }
            }
        }
    }

    fun load(html: String) {
        webView.loadDataWithBaseURL(null, MRAID_JS + html, "text/html", "UTF-8", null)
    }

    fun destroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    /** Called by the creative's script on the WebView's own thread; answers on the main thread. */
    inner class Bridge {
        @JavascriptInterface
        fun open(url: String) {
            mainHandler.post { openListener(url) }
        }

        @JavascriptInterface
        fun close() {
            mainHandler.post { closeListener() }
        }
    }

    companion object {
        const val BRIDGE = "crackleMraid"
        private const val MRAID_JS = "<script>window.mraid={" +
            "open:function(u){$BRIDGE.open(u);},close:function(){$BRIDGE.close();}};</script>"
    }
}
