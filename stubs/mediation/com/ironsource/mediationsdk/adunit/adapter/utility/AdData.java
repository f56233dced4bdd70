// Stand-in for the mediation host's API (no registry here serves it): only the members that the
// adapters in com.ironsource.adapters.custom.crackletech call. Compiled against, not shipped.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final Map<String, Object> configuration;

    public AdData(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}
