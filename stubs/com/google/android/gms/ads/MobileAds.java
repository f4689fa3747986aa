// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: it keeps the request
// configuration and serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration(null);

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * Does nothing here; the SDK starts its ad services.
     */
    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
    }
}
