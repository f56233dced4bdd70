/*
 * Bridges a mediation banner slot to a CrackleAdView. loadAd creates the view, maps the requested
 * ISBannerSize to an AdSize, wires the view's callbacks to the mediation BannerAdListener, applies
 * an optional adUnitId and floorPrice from the ad configuration, then starts the load. The view is
 * kept in adView, which destroyAd releases and getAdView exposes. Exceptions raised inside loadAd
 * and destroyAd are reported to AdapterReporter rather than propagated.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.Arrays;

import tech.jalvalor.core_sdk.AdSize;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleAdView;
import tech.jalvalor.core_sdk.core.AdapterReporter;
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;

public class CrackleTechCustomBanner extends BaseBanner{

    /**
     * Null until the first loadAd; each loadAd call replaces it with a newly built view.
     */
    public CrackleAdView adView;

    public CrackleTechCustomBanner(NetworkSettings networkSettings){
        super(networkSettings);
    }

    @Override
    public void destroyAd(AdData adData) {
        try{
            // Covers destroyAd running before any loadAd; an exception from destroy is only
            // reported, so the caller sees no failure.
            if(adView != null){
                adView.destroy();
            }
        } catch (Throwable throwable) {
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
        }
    }

    @Override
    public void loadAd(AdData adData, Activity activity, ISBannerSize bannerSize, BannerAdListener listener) {
        try{
            AdapterReporter.INSTANCE.setMediation("2");
            adView = new CrackleAdView(activity);
            // The three fixed mediation sizes map onto the SDK's predefined sizes, SMART becomes
            // an ADAPTIVE size built from the width alone, and every other size, such as a custom
            // one, is forwarded with both width and height.
            if (bannerSize == ISBannerSize.BANNER){
                adView.setAdSizes(AdSize.BANNER.INSTANCE);
            } else if (bannerSize == ISBannerSize.LARGE){
                adView.setAdSizes(AdSize.LARGE.INSTANCE);
            } else if (bannerSize == ISBannerSize.RECTANGLE){
                adView.setAdSizes(AdSize.RECTANGLE.INSTANCE);
            } else if (bannerSize == ISBannerSize.SMART){
                adView.setAdSizes(new AdSize.ADAPTIVE(bannerSize.getWidth()));
            } else {
                adView.setAdSizes(new AdSize.CUSTOM(bannerSize.getWidth(), bannerSize.getHeight()));
            }
            adView.setListener(new CrackleAdViewAdListener() {
                @Override
                public void onAdLoaded(double eCpm) {
                    try {
                        // The view is handed over wrapped to its content and centred; the call is
                        // guarded because this callback runs later, outside the outer try of
                        // loadAd.
                        listener.onAdLoadSuccess(adView, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                        ));
                    } catch (Throwable throwable) {
                        AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
                    }
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // Every SDK load failure is classed as no fill, keeping the SDK's own code and
                    // message.
                    listener.onAdLoadFailed(
                            AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                            adsError.getCode(),
                            adsError.getMessage()
                    );
                }

                @Override
                public void onAdClicked() {
                    listener.onAdClicked();
                }

            });
            // A nested try lets a bad value, such as a non-String entry or a floorPrice like "2.5"
            // that Integer.parseInt rejects, be reported while the load still goes ahead; a
            // failure in setAdUnit also skips the floor price.
            try {
                String adUnitId = (String) adData.getConfiguration().get("adUnitId");
                if (adUnitId != null) {
                    adView.setAdUnit(adUnitId);
                }
                String floorPrice = (String) adData.getConfiguration().get("floorPrice");
                if (floorPrice != null) {
                    // The integer is divided by 100, so "250" reaches sfp as 2.5.
                    adView.sfp(Integer.parseInt(floorPrice) / 100.0);
                }
            } catch (Throwable throwable) {
                AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            }
            // The load starts only after size, listener and configuration are set, so its result
            // is delivered to the callbacks above.
            adView.loadAd();
        }catch (Throwable throwable) {
            // Failures while building or starting the view are internal errors with code -1,
            // separate from the no-fill path used for SDK-reported failures.
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, -1, throwable.getMessage());
        }
    }

    /**
     * Returns the adapter's current view, which is null before loadAd has run.
     */
    public static CrackleAdView getAdView(CrackleTechCustomBanner adapter) {
        return adapter.adView;
    }
}
