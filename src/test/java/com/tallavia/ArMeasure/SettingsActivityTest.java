/*
 * Exercises SettingsActivity through clicks on its rows and buttons, reading each started intent
 * from the shadow activity and each setting from App.preferences. install() registers a launcher
 * entry for a package, so the activity's installed-app checks find it. Shared texts are the store
 * URL with the device language, as built by storeLink(). Unit and guide-mode changes are checked
 * on this screen, and the unit is also checked on the AR screen after it resumes.
 */
package com.tallavia.ArMeasure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Prefix of every store link; the target package id is appended to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Preferences prefs = app.preferences;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    private void open(Intent intent) {
        // A null intent gives the default launch intent; the unit test instead passes the intent
        // the AR screen started.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
    }

    private void open() {
        open(null);
    }

    /**
     * Returns the next unconsumed started intent, or null if the click started nothing, which the
     * recommend test relies on.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private String unitText() {
        return ((TextView) activity.findViewById(R.id.textViewUnit)).getText().toString();
    }

    private Switch guideSwitch() {
        return activity.findViewById(R.id.switchGuideMode);
    }

    /** The package gets an entry the launcher (and getLaunchIntentForPackage) finds. */
    private void install(String pkg) {
        // A ResolveInfo filed under a MAIN/LAUNCHER intent for the package is what
        // getLaunchIntentForPackage finds, and the assertion confirms the registration worked.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
        assertTrue(app.getPackageManager().getLaunchIntentForPackage(pkg) != null);
    }

    private String storeLink() {
        // Matches the text the activity shares: the store link with an hl parameter set to the
        // default locale's language.
        return STORE + app.getPackageName() + "&hl=" + Locale.getDefault().getLanguage();
    }

    @Test
    public void chosenUnitShowsHereAndOnTheArScreen() {
        ArScreen ar = new ArScreen();
        ar.activity.findViewById(R.id.imageButtonSettings).performClick();
        open(shadowOf(ar.activity).getNextStartedActivity());
        assertEquals("m", unitText());
        click(R.id.linearLayoutUnit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists Preferences.units in order, so item 1 is cm.
        assertArrayEquals(Preferences.units, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("cm", prefs.getString("measureUnit", null));
        assertEquals("cm", unitText());
        activity.findViewById(R.id.imageButtonReturn).performClick();
        assertTrue(activity.isFinishing());
        // The AR screen reads the unit on resume, so its empty result now shows the dashes
        // followed by cm.
        ar.controller.pause().resume();
        assertEquals("- - - -  cm", ar.result());
    }

    @Test
    public void guideModeTogglesByRowAndSwitch() {
        open();
        // Guide mode is on by default.
        assertTrue(guideSwitch().isChecked());
        // Clicking the row flips the switch and writes the preference; clicking the switch itself
        // writes it back as well.
        click(R.id.linearLayoutGuideMode);
        assertFalse(guideSwitch().isChecked());
        assertFalse(prefs.getBoolean("guideMode", true));
        guideSwitch().performClick();
        assertTrue(prefs.getBoolean("guideMode", false));
    }

    @Test
    public void resetAsksThenRestoresUnitAndGuideMode() {
        prefs.putString("measureUnit", "yd");
        prefs.putBoolean("guideMode", false);
        open();
        assertEquals("yd", unitText());
        click(R.id.linearLayoutReset);
        // Nothing is reset until the confirmation's positive button is pressed.
        assertEquals("yd", prefs.getString("measureUnit", null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset restores the defaults, metres and guide mode on, in the preferences and in both
        // views.
        assertEquals("m", prefs.getString("measureUnit", null));
        assertTrue(prefs.getBoolean("guideMode", false));
        assertEquals("m", unitText());
        assertTrue(guideSwitch().isChecked());
    }

    @Test
    public void rateReportShareAndPrivacyPolicy() {
        open();
        Intent rate = click(R.id.linearLayoutRate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate link carries no hl parameter, unlike the shared link.
        assertEquals(STORE + "com.tallavia.ArMeasure", rate.getDataString());
        assertEquals("com.android.vending", rate.getPackage());
        // Opening the store from Settings sets isRated, which keeps the rate prompt from showing.
        assertTrue(prefs.getBoolean("isRated", false));

        Intent report = click(R.id.linearLayoutReport);
        // With no mail package installed, the report goes out as a generic mailto SENDTO carrying
        // the vendor, model, Android release and app version.
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertEquals("mailto", report.getData().getScheme());
        String text = report.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Vendor: " + Build.MANUFACTURER + "\nModel: " + Build.DEVICE
                + "\nAndroid: " + Build.VERSION.RELEASE + "\nVersion: "));

        Intent share = click(R.id.linearLayoutShare);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(storeLink(), share.getStringExtra(Intent.EXTRA_TEXT));

        Intent policy = click(R.id.linearLayoutPrivacyPolicy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), policy.getDataString());
    }

    @Test
    public void reportGoesToGmailWhenInstalled() {
        install("com.google.android.gm");
        open();
        Intent report = click(R.id.linearLayoutReport);
        // Once the mail package resolves, the report becomes an ACTION_SEND aimed at that package,
        // with a [Device] block in its text.
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertEquals("com.google.android.gm", report.getPackage());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("[Device]"));
    }

    @Test
    public void recommendsThroughInstalledAppsOnly() {
        open();
        int[] buttons = {R.id.imageButtonLine, R.id.imageButtonFacebook, R.id.imageButtonTwitter};
        String[] pkgs = {"jp.naver.line.android", "com.facebook.katana", "com.twitter.android"};
        // Before any of these packages is installed, every recommend button starts nothing.
        for (int button : buttons) assertNull(click(button));

        for (String pkg : pkgs) install(pkg);
        // The first app gets a VIEW intent on its own URI scheme with the store link at the end;
        // the other two get an ACTION_SEND aimed at their package.
        Intent line = click(buttons[0]);
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertTrue(line.getDataString().startsWith("line://msg/text/"));
        assertTrue(line.getDataString().endsWith(storeLink()));
        for (int i = 1; i < 3; i++) {
            Intent send = click(buttons[i]);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(pkgs[i], send.getPackage());
            assertEquals(storeLink(), send.getStringExtra(Intent.EXTRA_TEXT));
        }

        // The mail button targets the mail package even though this test never registered it.
        Intent gmail = click(R.id.imageButtonGmail);
        assertEquals("com.google.android.gm", gmail.getPackage());
        assertEquals(storeLink(), gmail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void makersAppOpensItsStorePageThenHidesItsNewLabel() {
        open();
        // The other app's new label shows until its store page is opened; that click stores 36
        // under versionCodeOfOpenQrCodeReader, and the label hides on the next resume.
        View label = activity.findViewById(R.id.textViewNewLabelQrCodeReader);
        assertEquals(View.VISIBLE, label.getVisibility());
        Intent store = click(R.id.linearLayoutQrCodeReader);
        assertEquals(STORE + "com.tallavia.QRcodeReader", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(36, prefs.getInt("versionCodeOfOpenQrCodeReader", 0));
        controller.pause().resume();
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void installedMakersAppLaunchesAndHasNoNewLabel() {
        // When the app is installed, its row launches it through the launch intent instead of the
        // store, and no new label is shown.
        install("com.tallavia.QRcodeReader");
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNewLabelQrCodeReader).getVisibility());
        Intent launch = click(R.id.linearLayoutQrCodeReader);
        assertEquals("com.tallavia.QRcodeReader", launch.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }
}
