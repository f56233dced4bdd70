package tech.jalvalor.core_sdk.core

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import tech.jalvalor.core_sdk.R

object AdTagApplier {
    /** Marks the container as an ad with a small "Ad" label in its top corner, over the ad. */
    fun applyTag(container: ViewGroup, context: Context, sspId: String) {
        val label = TextView(context).apply {
            setText(R.string.crackle_ad_tag)
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            textSize = 10f
            elevation = 1f
            tag = sspId
        }
        container.addView(label, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START))
    }
}
