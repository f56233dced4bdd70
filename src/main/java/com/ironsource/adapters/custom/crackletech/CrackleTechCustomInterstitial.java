/*
 * Bridges a mediation interstitial slot to a CrackleInterstitialAd. loadAd stores the activity,
 * builds the ad from the application context and adUnitId, translates SDK callbacks into
 * InterstitialAdListener calls, applies an optional floorPrice and starts loading. showAd later
 * displays that same ad in the stored activity, and isAdAvailable asks it whether it is ready, so
 * both depend on loadAd having run first. Exceptions in these methods are reported to
 * AdapterReporter and turned into failure callbacks or a false result.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.Arrays;

import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd;
import tech.jalvalor.core_sdk.core.AdapterReporter;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;

public class CrackleTechCustomInterstitial extends BaseInterstitial {

    /**
     * Both fields are set by loadAd and read by showAd and isAdAvailable; a later loadAd
     * overwrites them.
     */
    public CrackleInterstitialAd interstitialAd;
    public Activity activity;

    public CrackleTechCustomInterstitial(NetworkSettings networkSettings){
        super(networkSettings);
    }

    @Override
    public void loadAd(AdData adData, Activity activity, InterstitialAdListener interstitialAdListener) {
        try {
            AdapterReporter.INSTANCE.setMediation("2");
            // Kept because the ad is built with the application context but must be shown in an
            // activity.
            this.activity = activity;
            String adUnitId = (String) adData.getConfiguration().get("adUnitId");
            // A missing adUnitId is passed on as an empty string rather than null.
            if (adUnitId == null) adUnitId = "";
            interstitialAd = new CrackleInterstitialAd(activity.getApplicationContext(), adUnitId);
            interstitialAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdLoaded(double eCpm) {
                    interstitialAdListener.onAdLoadSuccess();
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // SDK load failures are all classed as no fill, with the SDK's code and
                    // message.
                    interstitialAdListener.onAdLoadFailed(
                            AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                            adsError.getCode(),
                            adsError.getMessage()
                    );
                }

                @Override
                public void onAdFailedToShow(AdsError adsError) {
                    interstitialAdListener.onAdShowFailed(adsError.getCode(), adsError.getMessage());
                }

                // A single SDK display event fans out to four mediation events, in the order
                // opened, show success, started, visible.
                @Override
                public void onAdDisplayed() {
                    interstitialAdListener.onAdOpened();
                    interstitialAdListener.onAdShowSuccess();
                    interstitialAdListener.onAdStarted();
                    interstitialAdListener.onAdVisible();
                }

                @Override
                public void onAdClicked() {
                    interstitialAdListener.onAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    // Dismissal is reported as closed followed by ended.
                    interstitialAdListener.onAdClosed();
                    interstitialAdListener.onAdEnded();
                }


            });
            // Guarded separately so a floorPrice that is not an integer string is only reported
            // and loading continues; "100" reaches sfp as 1.0.
            try {
                String floorPrice = (String) adData.getConfiguration().get("floorPrice");
                if (floorPrice != null) {
                    interstitialAd.sfp(Integer.parseInt(floorPrice) / 100.0);
                }
            } catch (Throwable throwable) {
                AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            }
            // Started last, after the listener and floor price are in place.
            interstitialAd.loadAd();
        }catch (Throwable throwable) {
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            // Setup failures, unlike SDK failures, are internal errors with code -1.
            interstitialAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, -1, throwable.getMessage());
        }
    }

    @Override
    public void showAd(AdData adData, InterstitialAdListener interstitialAdListener) {
        try{
            // Showing needs a stored activity and a ready ad; otherwise the failure is reported
            // and sent to mediation with code -1. If interstitialAd is null, the exception from
            // isReady lands in the catch below, which sends the same message.
            if (activity != null && interstitialAd.isReady()) {
                interstitialAd.showAd(activity);
            } else {
                AdapterReporter.INSTANCE.report("Failed to show interstitial ad", "adapter=s2&av=1.1.3.0");
                interstitialAdListener.onAdShowFailed(-1,  "Failed to show interstitial ad");
            }
        } catch (Throwable throwable) {
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            interstitialAdListener.onAdShowFailed(-1, "Failed to show interstitial ad");
        }
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        try {
            // Before loadAd has created the ad the field is null; the resulting exception is
            // reported and the slot reads as unavailable.
            return interstitialAd.isReady();
        } catch (Throwable throwable) {
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            return false;
        }
    }
}
