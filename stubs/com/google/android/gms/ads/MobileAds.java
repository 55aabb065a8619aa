// Stand-in for the ads SDK's MobileAds entry point: only records init and config, see README.
package com.google.android.gms.ads;

import android.content.Context;

import x1.s_2;

public final class MobileAds {
    private static boolean initialised;
    private static s_2 configuration;

    private MobileAds() {}

    public static void a(Context context) {
        initialised = true;
    }

    public static void b(s_2 requestConfiguration) {
        configuration = requestConfiguration;
    }

    public static boolean isInitialised() {
        return initialised;
    }
}
