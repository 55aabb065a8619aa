// Stand-in for the ads SDK's ad loader: delivers one plain local ad, see README.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener listener;

    private AdLoader(String adUnitId, NativeAd.OnNativeAdLoadedListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    // Synchronous, on the caller's thread.
    public void loadAd(AdRequest request) {
        if (!MobileAds.isInitialised())
            throw new IllegalStateException("MobileAds.initialize(Context) was not called");
        NativeAd.Image icon = new NativeAd.Image(new ColorDrawable(0xFF607D8B));
        listener.onNativeAdLoaded(new NativeAd("Test ad (" + adUnitId + ")",
                "A plain local ad.", "Open", icon));
    }

    public static final class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The options are dropped here, whereas the real builder applies them to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            if (listener == null)
                throw new IllegalStateException("no listener set");
            return new AdLoader(adUnitId, listener);
        }
    }
}
