package tech.jalvalor.cracklertbsdk.vast

/**
 * The rewarded ad's player: the same as [ShowInterstitial], reporting to its own [showCallback].
 */
class ShowRewarded : ShowInterstitial() {

    companion object {
        @JvmStatic
        var showCallback: ShowCallback? = null
    }

    override fun takeCallback(): ShowCallback? = showCallback
}
