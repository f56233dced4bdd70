package tech.jalvalor.core_sdk.core

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdCacheManager {
    private val taken = mutableListOf<AdUnitInfo>()

    /** A view took a cached ad of the unit: a caching unit gets one more once a banner is released. */
    fun add(adUnitInfo: AdUnitInfo) {
        if (adUnitInfo.count > 0) synchronized(taken) { taken.add(adUnitInfo) }
    }

    internal fun refill() {
        val context = Utils.appContext ?: return
        val units = synchronized(taken) { taken.toList().also { taken.clear() } }
        units.forEach { AdUnitCacher.cache(it, context) }
    }
}

/** After a banner is destroyed: loads, on the main thread, the ads that replace those taken. */
fun addViewCoroutine() {
    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
        AdCacheManager.refill()
    }
}
