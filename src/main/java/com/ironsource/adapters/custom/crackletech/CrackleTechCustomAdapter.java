package com.ironsource.adapters.custom.crackletech;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import java.util.Arrays;

import tech.jalvalor.core_sdk.BuildConfig;
import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.core.AdapterReporter;

/**
 * Crackle Tech custom adapter
 */
public class CrackleTechCustomAdapter extends BaseAdapter {

    @Override
    public void init(AdData adData, Context context, NetworkInitializationListener listener) {
        // Any throw from setup or initialize is reported through AdapterReporter and to the listener
        // as a failed init.
        try {
            AdapterReporter.INSTANCE.setMediation("2");
            // onInitSuccess fires only from the completion callback, and a null listener is
            // tolerated.
            CrackleSdk.INSTANCE.initialize(context, () -> {
                        if (listener != null)
                            listener.onInitSuccess();
                    }
            );
        } catch (Throwable throwable) {
            AdapterReporter.INSTANCE.report(Arrays.toString(throwable.getStackTrace()), "adapter=s2&av=1.1.3.0");
            if (listener != null) listener.onInitFailed(-1, throwable.getMessage());
        }
    }

    @Override
    public String getNetworkSDKVersion() {
        return BuildConfig.CORE_SDK_VERSION;
    }

    @Override
    public String getAdapterVersion() {
        // This literal is repeated as the av value in every AdapterReporter report tag in these
        // adapters.
        return "1.1.3.0";
    }
}
