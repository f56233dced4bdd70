package tech.jalvalor.testsupport

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import java.io.File
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial

/**
 * The server stand-in from stubs/, started once per test JVM on a free port of this machine.
 */
object StandIn {
    val url: String by lazy {
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "stubs/CrackleServer.java", "0", "stubs/stand-in-data.json"
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val port = output.readLine().substringAfterLast(' ')
        Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port/"
    }

    /** Points the app's crackle_key and crackle_url at the stand-in. */
    fun configureApp(key: String = "demo-app-key"): Context {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("crackle_key", key)
                putString("crackle_url", url)
            }
        return app
    }

    /** The requests the stand-in has received, in order. */
    fun events(): List<JSONObject> {
        val array = JSONArray(URL(url + "events").readText())
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun hits(path: String, query: String = "") =
        events().filter { it.getString("path") == path && it.getString("query").contains(query) }
}

/** Runs the main looper, its clock moving with real time, until [condition] holds; fails after [timeoutMs]. */
fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** The first view of [type] in the tree under [view]. */
fun <T : View> findView(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), type) }
    else -> null
}

/** Plays the show activity that [activity] started: a click on the video, the video to its end, then close. */
fun playShownAd(activity: Activity) {
    await { shadowOf(activity).peekNextStartedActivity() != null }
    val intent = shadowOf(activity).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<ShowInterstitial>
    val controller = Robolectric.buildActivity(type, intent).setup()
    val video = findView(controller.get().window.decorView, VideoView::class.java)!!
    video.performClick()
    shadowOf(video).onCompletionListener.onCompletion(null)
    controller.pause().stop().destroy()
}
