/*
 * Covers RateDialog's rule for showing the prompt and what each of its buttons does. The prompt is
 * reached through HistoryActivity, which shows it on setup once measureCountForRateDialog reaches
 * 20. Rate and report both set isRated, the neutral button only resets the count, and the negative
 * button also sets isRated. The last test shows App's uncaught-exception hook counting crashes
 * into the preferences before passing each one to the handler it replaced.
 */
package com.tallavia.ArMeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Preferences prefs = app.preferences;
    /**
     * Kept so the click tests can read the intents that the prompt's activity started.
     */
    private Activity screen;

    /** Opens History after 20 measurements, and returns the rate prompt it shows. */
    private Dialog prompt() {
        prefs.putInt("measureCountForRateDialog", 20);
        screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // ShadowDialog returns the most recently shown dialog, which here is the rate prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private boolean rated() {
        return prefs.getBoolean("isRated", false);
    }

    @Test
    public void showsAfterTwentyMeasurementsUnlessRatedOrAfterTenCrashes() {
        // Built against a Settings screen with a null second argument; only shouldShowRateDialog
        // is called, so nothing is shown.
        RateDialog rule = new RateDialog(Robolectric.buildActivity(SettingsActivity.class).setup().get(), null);
        // Traced: a count of 19 is below the threshold; at 20 the prompt is due with 10 crashes
        // recorded, 11 crashes suppress it, and isRated suppresses it regardless of the count.
        prefs.putInt("measureCountForRateDialog", 19);
        assertFalse(rule.shouldShowRateDialog());
        prefs.putInt("measureCountForRateDialog", 20);
        prefs.putInt("uncaughtException", 10);
        assertTrue(rule.shouldShowRateDialog());
        prefs.putInt("uncaughtException", 11);
        assertFalse(rule.shouldShowRateDialog());
        prefs.putInt("uncaughtException", 0);
        prefs.putBoolean("isRated", true);
        assertFalse(rule.shouldShowRateDialog());
    }

    @Test
    public void rateOpensTheStorePage() {
        click(prompt(), R.id.PositiveButton);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(rated());
    }

    @Test
    public void reportMailsTheDeviceData() {
        click(prompt(), R.id.ReportButton);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Vendor: " + Build.MANUFACTURER + "\nModel: " + Build.DEVICE
                + "\nAndroid: " + Build.VERSION.RELEASE));
        assertTrue(rated());
    }

    @Test
    public void noEndsThePromptLaterOnlyRestartsTheCount() {
        click(prompt(), R.id.NeutralButton);
        // The neutral button writes 0, so the count starts again toward another prompt at 20.
        assertEquals(0, prefs.getInt("measureCountForRateDialog", -1));
        assertFalse(rated());
        click(prompt(), R.id.NegativeButton);
        assertTrue(rated());
    }

    @Test
    public void appCountsUncaughtExceptionsAndPassesThemOn() {
        // countUncaughtExceptions wraps whatever default handler is set when it is called, so the
        // fake handler must be installed first; restoring the original in finally keeps the
        // runner's handler for later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
            app.countUncaughtExceptions();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Two crashes give a count of 2, and the wrapped handler receives the same throwable.
            assertEquals(2, prefs.getInt("uncaughtException", 0));
            assertEquals(crash, passedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
