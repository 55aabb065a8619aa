// Stand-in for the ads SDK's MobileAds entry point: only records init and config, see README.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static boolean initialised;
    private static RequestConfiguration configuration;

    private MobileAds() {}

    public static void initialize(Context context) {
        initialised = true;
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        configuration = requestConfiguration;
    }

    /**
     * The real MobileAds has no such method; AdLoader.loadAd here checks it.
     */
    public static boolean isInitialised() {
        return initialised;
    }
}
