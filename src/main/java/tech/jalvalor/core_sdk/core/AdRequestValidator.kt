package tech.jalvalor.core_sdk.core

import java.util.Collections

object AdRequestValidator {
    private val served = Collections.synchronizedSet(mutableSetOf<String>())

    /** True when an ad was already served for this request id; the first call records it. */
    fun isDuplicate(requestId: String): Boolean = !served.add(requestId)
}
