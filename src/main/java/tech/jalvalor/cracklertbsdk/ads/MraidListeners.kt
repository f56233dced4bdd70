package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.mraid.MraidController

/** A click in the banner's creative: the URL opens, the click tracker fires, the click is reported. */
class MraidOpenListener(private val view: CrackleRtbBannerView) : (String) -> Unit {
    override fun invoke(url: String) {
        view.redirectHandler.open(url)
        fireUrl(view.bidResponse?.clickTracker)
        view.adListener?.onAdClicked()
    }
}

/** The creative asked to close: the banner ends its WebView. */
class MraidCloseListener(private val view: CrackleRtbBannerView) : () -> Unit {
    override fun invoke() {
        view.destroy()
    }
}

internal fun destroyMraid(mraid: MraidController) {
    mraid.destroy()
}
