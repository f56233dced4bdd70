/*
 * The fixed errors the SDK reports to listeners, and the code of a failed show.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.AdsError

object AdErrors {
    val noFill = AdsError(204, "No fill")
    val notInitialized = AdsError(1, "SDK is not initialized")
    val noAdToShow = AdsError(4, "No ad to show")
    const val SHOW_FAILED = 5
}
