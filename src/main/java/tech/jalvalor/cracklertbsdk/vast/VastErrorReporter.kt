package tech.jalvalor.cracklertbsdk.vast

import tech.jalvalor.cracklertbsdk.ads.fireUrl

object VastErrorReporter {
    /** Fires each VAST Error URL with its [ERRORCODE] macro set to [code]. */
    fun report(urls: List<String>, code: Int) {
        urls.forEach { fireUrl(it.replace("[ERRORCODE]", code.toString())) }
    }
}
