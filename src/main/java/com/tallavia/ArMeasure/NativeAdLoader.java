/*
 * Loads a Google Mobile Ads native ad into a FrameLayout of the activity and renders it with one
 * of three layouts. initAds must run first: it builds the shared ad request and reads the ad unit
 * IDs into static fields. The constructor then copies one of those IDs when it sizes the container
 * in dp and picks a layout. loadAd or loadAdWithColor requests an ad; when one arrives, the
 * callback destroys the previous ad, inflates the chosen layout, fills it through populateAdView
 * and swaps it into the container.
 */
package com.tallavia.ArMeasure;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

class NativeAdLoader {
    private int layoutRes;
    private FrameLayout container = null;
    private NativeAd nativeAd;
    private final Activity activity;

    private static final String[] testDeviceIds = {
            "B3EEABB8EE11C2BE770B684D95219ECB", "0193CCEDD015F37B1D0454D1C0D2A625",
            "22E7281AB5904697CF4AAAC95956CCB4", "C73252D9541B09AF3D2FC9D362523FD8",
            "7454B16AE3D5879D91CCBE778354E884", "AF3AD439A079107A8C7C8A7F2DAC08BD",
            "7864359439FFCC1DD495AE9ACCDA2B0C", "93BDDBCB3635319DD275C84DB09E3C37",
            "5DDEE2F9C7E82257CD240A2DE966EABA", "9D9890F42A36ED249C26A215604FFEF9",
            "8CFDF2FBF88A85B31FFC0E56BFAF1C75", "CE29EF74E8279077515413A2078EDCD4",
            "74DEC45D94EE77A663711BF861DA4239", "E36A54F19E27A1141ED7FD3E20DC07CB",
            "114CD5AFD5EC18F1BE4A741D3E659EA0", "26CCE38D1AE153B5A42CAA1DFCE1E086",
            "964778CFCEB2529420D3A9E62A17CC07", "C558E587AA514FDE71DE09468F4392A3",
            "2A89ABA273EFCBE20DBCEBA547C4277A"
    };

    /**
     * Shared by every loader and null until initAds runs; loadAdWithColor sends it with each
     * request.
     */
    static AdRequest adRequest;
    static AdManagerAdRequest adManagerAdRequest;
    private static String adIdSmall, adIdMedium, adIdLarge, adIdInterstitial;
    private String currentAdId;
    boolean isLoading = false;

    /**
     * The container must already have layout params; their size, converted to dp, fixes the layout
     * and ad unit once, here.
     */
    NativeAdLoader(Context context, int adCntId) {
        this.activity = (Activity) context;
        container = activity.findViewById(adCntId);
        chooseLayout(pxToDp(container.getLayoutParams().width), pxToDp(container.getLayoutParams().height));
    }

    static void initAds(Context context) {
        MobileAds.initialize(context);
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        adRequest = new AdRequest.Builder().build();
        adManagerAdRequest = new AdManagerAdRequest.Builder().build();
        adIdSmall = context.getString(R.string.ad_id_native_small);
        adIdMedium = context.getString(R.string.ad_id_native_medium);
        adIdLarge = context.getString(R.string.ad_id_native_large);
        adIdInterstitial = context.getString(R.string.ad_id_interstitial);
    }

    /**
     * Each asset view is registered with the NativeAdView before it is filled, and setNativeAd
     * comes last, after all views are set, so the SDK ties the ad to those views.
     */
    private void populateAdView(NativeAd ad, NativeAdView adView) {
        MediaView adMedia = adView.findViewById(R.id.ad_media);
        adView.setMediaView(adMedia);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());

        // A missing body or call to action is made INVISIBLE and keeps its space, while a missing
        // icon below is made GONE.
        if (ad.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }

        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        }

        // In the small layout the media view is shown in place of a missing icon; the medium
        // layout hides the icon even when the ad has one.
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
            if (currentAdId.equals(adIdSmall) && adMedia != null)
                adMedia.setVisibility(View.VISIBLE);
        } else {
            if (currentAdId.equals(adIdMedium)) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        }

        adView.setNativeAd(ad);
    }

    /**
     * Truncates toward zero: 300 px at density 2.0 gives 150 dp; a MATCH_PARENT or WRAP_CONTENT
     * size is negative and comes out 0 or below, which picks the small layout.
     */
    int pxToDp(int px) {
        return (int) (px / activity.getResources().getDisplayMetrics().density);
    }

    void destroyAd() {
        if (nativeAd != null)
            nativeAd.destroy();
    }

    // Picks the ad layout and ad unit by the container height in dp
    void chooseLayout(int dpWidth, int dpHeight) {
        // Example: 150 dp is at least 122 but under 178, so the medium layout and unit are chosen;
        // 178 and up gets the large ones.
        if (dpHeight < 122) {
            layoutRes = R.layout.ad_native_small;
            currentAdId = adIdSmall;
        } else if (dpHeight < 178) {
            layoutRes = R.layout.ad_native_medium;
            currentAdId = adIdMedium;
        } else {
            layoutRes = R.layout.ad_native_large;
            currentAdId = adIdLarge;
        }
    }

    void loadAd() {loadAdWithColor(Color.TRANSPARENT);}

    /**
     * Color.TRANSPARENT means keep the layout's own background, so it can't be set as an explicit
     * background.
     */
    void loadAdWithColor(int color) {
        AdLoader.Builder builder = new AdLoader.Builder(activity, currentAdId);
        builder.forNativeAd(ad -> {
            // The previous ad is destroyed only when a new one arrives, so a failed or ignored
            // load leaves the old ad on screen.
            destroyAd();
            nativeAd = ad;
            @SuppressLint("InflateParams") NativeAdView adView = (NativeAdView) View.inflate(activity, this.layoutRes, null);
            if (color != Color.TRANSPARENT)
                adView.setBackgroundColor(color);
            populateAdView(ad, adView);
            container.removeAllViews();
            container.addView(adView);
        });
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.build();

        try {
            adLoader.loadAd(adRequest);
        } catch (Throwable ignored) {}

    }
}
