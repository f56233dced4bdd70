/*
 * Starts the SDK once per process from ContentProvider.onCreate. The getAndSet on
 * CrackleSdk.sdkInitialized lets only the first run record the analytics start time, register an
 * ActivityTracker and launch SdkInitCoroutine on the IO dispatcher. Every data method answers with
 * null or 0.
 */
package tech.jalvalor.core_sdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.core.ActivityTracker
import tech.jalvalor.core_sdk.core.SdkInitCoroutine
import tech.jalvalor.core_sdk.core.AdAnalytics

/**
 * A ContentProvider that initializes the Crackle SDK once when the app process starts.
 */
class SdkInitialization : ContentProvider() {
    override fun onCreate(): Boolean {
        // With no context nothing is initialized and the flag stays unset.
        context?.let { ctx ->
            if (!CrackleSdk.sdkInitialized.getAndSet(true)) {
                AdAnalytics.startTime.set(System.currentTimeMillis())

                // Register activity tracker
                val app = ctx.applicationContext as? Application
                // If the application context is not an Application, the safe cast yields null and
                // no tracker is registered.
                app?.registerActivityLifecycleCallbacks(ActivityTracker())

                // Initialize SDK
                ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                    // Runs in the process lifecycle scope on the IO dispatcher, so onCreate
                    // returns without waiting for initialization.
                    SdkInitCoroutine(ctx)
                }
            }
        }
        // Reports success even when initialization was skipped.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String?>?,
        selection: String?,
        selectionArgs: Array<out String?>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String?>?
    ): Int = 0
}
