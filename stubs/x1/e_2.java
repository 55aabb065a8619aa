// Stand-in for the ads SDK's ad loader: delivers one plain local ad, see README.
package x1;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;

public final class e_2 {
    private final String adUnitId;
    private final NativeAd.Listener listener;

    private e_2(String adUnitId, NativeAd.Listener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    // Synchronous, on the caller's thread.
    public void a(f_2 request) {
        if (!MobileAds.isInitialised())
            throw new IllegalStateException("MobileAds.a(Context) was not called");
        NativeAd.Image icon = new NativeAd.Image(new ColorDrawable(0xFF607D8B));
        listener.onAdLoaded(new NativeAd("Test ad (" + adUnitId + ")",
                "A plain local ad.", "Open", icon));
    }

    public static final class a_2 {
        private final String adUnitId;
        private NativeAd.Listener listener;

        public a_2(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public a_2 c(NativeAd.Listener listener) {
            this.listener = listener;
            return this;
        }

        public a_2 g(m2.b_2 options) {
            return this;
        }

        public e_2 a() {
            if (listener == null)
                throw new IllegalStateException("no listener set");
            return new e_2(adUnitId, listener);
        }
    }
}
