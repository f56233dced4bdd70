package tech.jalvalor.core_sdk.core

import android.view.View
import java.util.Collections
import java.util.WeakHashMap

object ViewUtils {
    private val views = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    /** The view loads ads from now on. */
    fun register(view: View) = synchronized(views) { views.add(view) }

    fun unregister(view: View) = synchronized(views) { views.remove(view) }

    /** A view that loads no ads (never loaded, or destroyed) or is not on screen is hidden. */
    fun isHidden(view: View): Boolean = synchronized(views) { view !in views } || !view.isShown
}
