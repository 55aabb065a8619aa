/*
 * Opens RulerActivity and checks its ruler image. The image height is set in pixels from the
 * display's vertical dpi, so the printed scale matches physical length. A unit dialog swaps
 * between the inch and cm drawables, and the choice carries over to later openings. drawable()
 * reports which resource the ImageView's drawable was created from.
 */
package com.tallavia.ArMeasure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RulerActivityTest {

    private static ImageView ruler(RulerActivity a) {
        return a.findViewById(R.id.imageViewRuler);
    }

    private static int drawable(RulerActivity a) {
        return shadowOf(ruler(a).getDrawable()).getCreatedFromResId();
    }

    private static RulerActivity open() {
        return Robolectric.buildActivity(RulerActivity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void rulerIs192mmTallAtTheScreensDpi() {
        RulerActivity a = open();
        DisplayMetrics m = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(m);
        // The xxhdpi qualifier gives 480 dpi, which is confirmed before the height is checked.
        assertEquals(480f, m.ydpi, 0f);
        // 1920 tenths of a mm at 480 dpi: 1920 * 480 / 254
        assertEquals(3628, ruler(a).getLayoutParams().height);
        // With no saved choice, the ruler starts in centimetres.
        assertEquals(R.drawable.ruler_cm, drawable(a));
    }

    @Test
    public void unitDialogSwitchesTheRulerAndTheChoiceIsKept() {
        RulerActivity a = open();
        a.findViewById(R.id.imageButtonSettings).performClick();
        // Item 0 of the unit dialog is inches and item 1 is centimetres.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(R.drawable.ruler_inch, drawable(a));

        // A fresh activity reads the saved choice, so the inch ruler survives reopening.
        RulerActivity reopened = open();
        assertEquals(R.drawable.ruler_inch, drawable(reopened));
        reopened.findViewById(R.id.imageButtonSettings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(R.drawable.ruler_cm, drawable(reopened));
        assertEquals(R.drawable.ruler_cm, drawable(open()));
    }
}
