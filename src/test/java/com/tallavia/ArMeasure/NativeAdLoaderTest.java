/*
 * Checks that each screen's native-ad container gets exactly one ad view, whose test headline
 * names the layout size. It also checks that NativeAdLoader picks the small, medium or large
 * layout from the container height passed to chooseLayout. headline() fails unless the container
 * holds a single child, so every later loadAd must replace the previous ad rather than add to it.
 */
package com.tallavia.ArMeasure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {

    private String headline(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.frameLayoutNativeAd);
        assertEquals(1, container.getChildCount());
        return ((TextView) container.getChildAt(0).findViewById(R.id.ad_headline)).getText().toString();
    }

    @Test
    public void eachScreenShowsTheAdOfItsContainerHeight() {
        ArActivity ar = Robolectric.buildActivity(ArActivity.class).setup().get();
        // Focus is where the AR screen runs its setup, and without the camera granted that setup
        // loads no ad.
        ar.onWindowFocusChanged(true);
        // Without the camera permission the AR screen loads no ad.
        assertEquals(0, ((ViewGroup) ar.findViewById(R.id.frameLayoutNativeAd)).getChildCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Setting needsInit back to true makes the next focus change run the setup again, this
        // time with the camera granted.
        ar.needsInit = true;
        ar.onWindowFocusChanged(true);
        assertEquals("Test ad (native-small)", headline(ar));
        // History and Settings load their ads without the camera, and their containers give the
        // medium and large layouts.
        assertEquals("Test ad (native-medium)", headline(Robolectric.buildActivity(HistoryActivity.class).setup().get()));
        assertEquals("Test ad (native-large)", headline(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }

    @Test
    public void heightPicksTheLayoutAndANewAdReplacesTheOldOne() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Boundary heights at width 360: 121 is still small, 122 is the first medium, 177 the last
        // medium, and 178 the first large.
        String[][] heightAndSize = {{"121", "small"}, {"122", "medium"}, {"177", "medium"}, {"178", "large"}};
        for (String[] row : heightAndSize) {
            history.nativeAdLoader.chooseLayout(360, Integer.parseInt(row[0]));
            history.nativeAdLoader.loadAd();
            assertEquals("Test ad (native-" + row[1] + ")", headline(history));
        }
    }
}
