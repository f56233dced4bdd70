package tech.jalvalor.cracklertbsdk.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.bidmanager.network.RequestLogTask

/** Hits a tracker URL once; the answer is not read. */
internal fun FireUrlTask(url: String) {
    RequestLogTask(url, "GET", emptyMap(), emptyMap(), null, null, null).query()
}

/** Fires [url] on IO without waiting; null or empty URLs are skipped. */
internal fun fireUrl(url: String?) {
    if (!url.isNullOrEmpty()) {
        CoroutineScope(Dispatchers.IO).launch {
            FireUrlTask(url)
        }
    }
}
