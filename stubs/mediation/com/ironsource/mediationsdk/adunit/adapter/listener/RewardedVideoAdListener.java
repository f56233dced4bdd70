// Stand-in for the mediation host's API (no registry here serves it): only the members that the
// adapters in com.ironsource.adapters.custom.crackletech call. Compiled against, not shipped.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface RewardedVideoAdListener {
    void onAdLoadSuccess();

    void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage);

    void onAdShowFailed(int errorCode, String errorMessage);

    void onAdOpened();

    void onAdShowSuccess();

    void onAdStarted();

    void onAdVisible();

    void onAdClicked();

    void onAdClosed();

    void onAdEnded();

    void onAdRewarded();
}
