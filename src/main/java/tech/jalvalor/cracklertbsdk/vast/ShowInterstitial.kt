/*
 * Plays one VAST creative. onCreate reads the callback, the orientation and the VastAd, and
 * finishes at once if there is no media file. Otherwise it builds a black FrameLayout holding the
 * VideoView and a close Button. Progress comes from a main-thread Runnable that polls every 250 ms
 * and from the completion listener. Both go through reachQuartile, which keeps a running count so
 * each quartile is reported once and in order. Clicks open the click-through, playback errors fire
 * the Error URLs with 405, and onDestroy stops polling before it reports dismissal.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.VideoView
import tech.jalvalor.core_sdk.R
import tech.jalvalor.cracklertbsdk.redirecthandler.RedirectHandler

/**
 * Plays the VAST media file of the Intent's "vast_data" full screen, with a close control, and
 * reports to the [showCallback] that was set when it started.
 */
open class ShowInterstitial : Activity() {

    /**
     * Static, so it must be assigned before the activity is launched. ShowRewarded keeps its own,
     * so the two ad kinds never share this slot.
     */
    companion object {
        @JvmStatic
        var showCallback: ShowCallback? = null
    }

    private var callback: ShowCallback? = null
    /**
     * How many quartiles have been reported so far, from 0 to 4. It only grows.
     */
    private var quartilesReached = 0
    private var videoView: VideoView? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Maps the position to a quartile by integer division: at 10,500 ms of 20,000, 4 * 10500 /
     * 20000 = 2. The cap of 3 leaves quartile 4 to the completion listener. A duration of 0 or
     * less is skipped. The Runnable reposts itself until onDestroy removes it.
     */
    private val progress = object : Runnable {
        override fun run() {
            videoView?.let { video ->
                if (video.duration > 0) reachQuartile(minOf(3, 4 * video.currentPosition / video.duration))
            }
            handler.postDelayed(this, 250)
        }
    }

    /**
     * Overridden by ShowRewarded so the same player reports to that class's static callback.
     */
    protected open fun takeCallback(): ShowCallback? = showCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callback = takeCallback()
        // Landscape only when the ORIENTATION extra equals the landscape constant; a missing extra
        // reads as 0 and gives portrait.
        requestedOrientation =
            if (intent.getIntExtra("ORIENTATION", 0) == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        @Suppress("DEPRECATION")
        val vast = intent.getSerializableExtra("vast_data") as? VastAd
        val media = vast?.creative?.mediaFiles?.firstOrNull()
        // Without a VAST extra or any media file the activity finishes at once. onDestroy still
        // reports onDismissed, with no onDisplayed before it.
        if (media == null) {
            finish()
            return
        }
        val video = VideoView(this)
        videoView = video
        val close = Button(this).apply {
            setText(R.string.crackle_close)
            setOnClickListener { finish() }
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
            addView(close, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        // Completion fills in any quartile the poll missed: if the last one reported was 2, it
        // reports 3 and then 4.
        video.setOnCompletionListener { reachQuartile(4) }
        // Returning true marks the error handled, so VideoView shows no dialog of its own.
        video.setOnErrorListener { _, _, _ ->
            // 405: the media file could not be played.
            VastErrorReporter.report(vast.errorUrls, 405)
            finish()
            true
        }
        // onClicked is reported even when the creative has no click-through URL.
        video.setOnClickListener {
            vast.creative?.clickThrough?.let { RedirectHandler(this).open(it) }
            callback?.onClicked()
        }
        video.setVideoURI(Uri.parse(media))
        video.start()
        handler.post(progress)
        callback?.onDisplayed()
    }

    private fun reachQuartile(quartile: Int) {
        while (quartilesReached < quartile) callback?.onQuartile(++quartilesReached)
    }

    override fun onDestroy() {
        // Polling stops before dismissal is reported, so no quartile can arrive after onDismissed.
        handler.removeCallbacks(progress)
        callback?.onDismissed()
        super.onDestroy()
    }
}
