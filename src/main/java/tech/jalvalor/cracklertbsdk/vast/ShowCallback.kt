package tech.jalvalor.cracklertbsdk.vast

/**
 * What a show activity reports of the ad it plays.
 */
interface ShowCallback {
    fun onDisplayed()

    /** 1 to 3 as the video passes each quarter; 4 when it completes. */
    fun onQuartile(quartile: Int)
    fun onClicked()
    fun onDismissed()
}
