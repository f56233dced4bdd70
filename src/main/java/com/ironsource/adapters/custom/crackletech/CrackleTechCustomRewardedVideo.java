/*
 * Bridges a mediation rewarded-video slot to a CrackleRewardedAd. loadAd stores the activity,
 * builds the ad from the application context and adUnitId, maps the SDK's load, show, click,
 * dismiss and reward callbacks onto the RewardedVideoAdListener, applies an optional floorPrice
 * and starts loading. showAd displays that ad in the stored activity and isAdAvailable asks it
 * whether it is ready, so both rely on loadAd having run. Exceptions are reported to
 * AdapterReporter and turned into failure callbacks or false.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.Arrays;

import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;
import tech.jalvalor.core_sdk.core.AdapterReporter;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;

public class CrackleTechCustomRewardedVideo extends BaseRewardedVideo {

    /**
     * Set by loadAd together with activity and replaced on each later load; both are read by
     * showAd.
     */
    public CrackleRewardedAd rewardedAd;
    public Activity activity;

    public CrackleTechCustomRewardedVideo(NetworkSettings networkSettings){
        super(networkSettings);
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        try {
            // A null rewardedAd, as before any load, throws here; that is reported and the slot
            // reads as unavailable.
            return rewardedAd.isReady();
        } catch (Throwable throwable) {
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            return false;
        }
    }

    @Override
    public void loadAd(AdData adData, Activity activity, RewardedVideoAdListener rewardedAdListener) {
        try {
            AdapterReporter.INSTANCE.setMediation("2");
            // Stored for showAd, since the ad itself is built with the application context.
            this.activity = activity;
            String adUnitId = (String) adData.getConfiguration().get("adUnitId");
            // A missing adUnitId is passed as an empty string instead of null.
            if (adUnitId == null) adUnitId = "";
            rewardedAd = new CrackleRewardedAd(activity.getApplicationContext(), adUnitId);
            rewardedAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdLoaded(double eCpm) {
                    rewardedAdListener.onAdLoadSuccess();
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // Any SDK load failure is treated as no fill, keeping its code and message.
                    rewardedAdListener.onAdLoadFailed(
                            AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                            adsError.getCode(),
                            adsError.getMessage()
                    );
                }

                @Override
                public void onAdFailedToShow(AdsError adsError) {
                    rewardedAdListener.onAdShowFailed(adsError.getCode(), adsError.getMessage());
                }

                @Override
                public void onAdDisplayed() {
                    // The one SDK display event becomes four mediation events, in the order
                    // opened, show success, started, visible.
                    rewardedAdListener.onAdOpened();
                    rewardedAdListener.onAdShowSuccess();
                    rewardedAdListener.onAdStarted();
                    rewardedAdListener.onAdVisible();
                }

                @Override
                public void onAdClicked() {
                    rewardedAdListener.onAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    // Dismissal maps to closed and then ended.
                    rewardedAdListener.onAdClosed();
                    rewardedAdListener.onAdEnded();
                }


            });
            // The reward object from the SDK is ignored; mediation only learns that a reward was
            // earned.
            rewardedAd.setRewardedListener(reward -> rewardedAdListener.onAdRewarded());
            // A floorPrice that is not an integer string is reported without aborting the load;
            // "300" reaches sfp as 3.0.
            try {
                String floorPrice = (String) adData.getConfiguration().get("floorPrice");
                if (floorPrice != null) {
                    rewardedAd.sfp(Integer.parseInt(floorPrice) / 100.0);
                }
            } catch (Throwable throwable) {
                AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            }
            // Loading starts only after every listener and the floor price are set.
            rewardedAd.loadAd();
        } catch (Throwable throwable) {
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            // Setup failures are internal errors with code -1, distinct from no-fill failures
            // reported by the SDK.
            rewardedAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, -1, throwable.getMessage());
        }
    }

    @Override
    public void showAd(AdData adData, RewardedVideoAdListener rewardedAdListener) {
        try{
            // Requires the stored activity and a ready ad; otherwise the failure is reported and
            // mediation gets code -1. A null rewardedAd throws from isReady and reaches the catch
            // below, which sends the same message.
            if (activity != null && rewardedAd.isReady()) {
                rewardedAd.showAd(activity);
            } else {
                AdapterReporter.INSTANCE.report("Failed to show rewarded ad", "adapter=s2&av=1.1.3.0");
                rewardedAdListener.onAdShowFailed(-1,  "Failed to show rewarded ad");
            }
        } catch (Throwable throwable) {
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            rewardedAdListener.onAdShowFailed(-1, "Failed to show rewarded ad");
        }
    }
}
