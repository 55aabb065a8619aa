/*
 * Drives ArActivity under Robolectric, mostly through the ArScreen helper, which grants the
 * camera, calls the renderer callbacks itself and taps the AR view. Each test then checks the
 * guide and result texts, the history JSON and counters kept in App.preferences, or the intents
 * that buttons start. Some tests change the static ArCoreApk fields to mimic a missing or
 * mismatched ARCore, so they rely on restoreDevice running after every test. The history is read
 * back with Gson into MeasureHistory, whose parallel lists hold the newest entry at index 0.
 */
package com.tallavia.ArMeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.google.ar.core.ArCoreApk;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArActivityTest {

    /**
     * Runs after every test and is also called partway through one test to reset the ArCoreApk
     * statics between cases; without it, a test that uninstalls or downgrades ARCore would leave
     * the next test stuck on an install or update message.
     */
    @After
    public void restoreDevice() {
        ArCoreApk.installed = true;
        ArCoreApk.apkVersion = ArCoreApk.sdkVersion;
        ArCoreApk.apkMinSdkVersion = ArCoreApk.sdkVersion;
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads the "resultJson" preference that the activity writes after each completed pair; Gson
     * returns null for a null string, so callers only use this after a measurement has been saved.
     */
    private MeasureHistory history(ArScreen screen) {
        return new Gson().fromJson(screen.app.preferences.getString("resultJson", null), MeasureHistory.class);
    }

    @Test
    public void opensThroughAppWithCameraAllowed() {
        // Robolectric builds the manifest's application class, and every helper here casts it to
        // App to reach its preferences.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        ArScreen screen = new ArScreen();
        // With the camera granted and the floor found on the second frame, the guide has moved
        // past surface detection to the first-tap prompt.
        assertEquals(string(R.string.guide_tap_start_point), screen.message());
    }

    @Test
    public void refusedCameraShowsToastClosesAndOpensPermissionSettings() {
        // setup() runs create, start and resume; since the camera was never granted, the activity
        // asks for it under request code 0.
        ActivityController<ArActivity> controller = Robolectric.buildActivity(ArActivity.class).setup();
        ArActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is needed to run this application", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Besides the toast and finishing, the denial opens the app's details page in system
        // settings, where the permission can be granted by hand.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void arCoreMissingOrTooOldShowsItsMessage() {
        ArCoreApk.installed = false;
        // ArScreen(0) draws no frames, so the message comes only from the ARCore check on resume
        // and not from tracking.
        ArScreen screen = new ArScreen(0);
        // The first resume asks for the install; back without it, the user declined.
        screen.controller.pause().resume();
        assertEquals(string(R.string.install_ar_core), screen.message());
        restoreDevice();
        // An installed version one below the SDK version counts as too old, so the update-ARCore
        // message shows.
        ArCoreApk.apkVersion = ArCoreApk.sdkVersion - 1;
        assertEquals(string(R.string.update_ar_core), new ArScreen(0).message());
        restoreDevice();
        // When the installed APK requires a newer SDK than the app carries, the message asks to
        // update this app instead.
        ArCoreApk.apkMinSdkVersion = ArCoreApk.sdkVersion + 1;
        assertEquals(string(R.string.update_this_app), new ArScreen(0).message());
    }

    // The scene is drawn in the same frames.
    @Test
    public void measuresTwoTapsAndSavesThePair() {
        ArScreen screen = new ArScreen();
        screen.measurePair();
        // The default unit is metres with three decimals, so 0.2406 m prints as 0.241.
        assertEquals("0.241 m", screen.result());
        MeasureHistory history = history(screen);
        // The saved distance is the raw metre value, not the rounded text, hence the tolerance.
        assertEquals(0.2406f, history.distances.get(0), 0.0005f);
        assertEquals("m", history.labels.get(0));
        // Timestamps are wall-clock milliseconds taken when the pair completes; a minute of slack
        // covers slow test runs.
        assertTrue(System.currentTimeMillis() - history.timestamps.get(0) < 60_000);
        // Both counters start from zero and rise once per completed pair; the second one is the
        // count that RateDialog compares against its threshold.
        assertEquals(1, screen.app.preferences.getInt("measureCount", 0));
        assertEquals(1, screen.app.preferences.getInt("measureCountForRateDialog", 0));
        // Pins, shadows, lines, labels, point cloud and grid were drawn without an error.
        screen.frame();
        // An empty log under the activity's tag is this test's sign that no drawing step threw.
        assertTrue(ShadowLog.getLogsForTag("ArActivity").isEmpty());
    }

    @Test
    public void eachUnitShowsItsDecimals() {
        ArScreen screen = new ArScreen();
        // Traced from 0.2406 m: 240.6 mm rounds to 241, 24.06 cm to 24.1, 0.2406 / 0.0254 = 9.47
        // in to 9.5, 0.2406 / 0.3048 = 0.789 ft to 0.79, and 0.2406 / 0.9144 = 0.2631 yd to 0.263.
        String[][] expected = {{"mm", "241 mm"}, {"cm", "24.1 cm"}, {"m", "0.241 m"},
                {"in", "9.5 in"}, {"ft", "0.79 ft"}, {"yd", "0.263 yd"}};
        for (String[] unitAndText : expected) {
            screen.app.preferences.putString("measureUnit", unitAndText[0]);
            // The unit is read on resume, so pausing and resuming applies the new preference
            // before the next pair is measured.
            screen.controller.pause().resume();
            screen.measurePair();
            assertEquals(unitAndText[1], screen.result());
        }
        // Six pairs were saved newest first, so index 5 is the first one, measured in mm; each
        // history label keeps the unit that was in force when its pair was saved.
        assertEquals("mm", history(screen).labels.get(5));
    }

    @Test
    public void measuresBetweenTrackedPoints() {
        ArScreen screen = new ArScreen();
        // The floor's points at its center and 0.2 m below it on the screen
        screen.tap(540, 960);
        screen.tap(540, 1292.55f);
        screen.frame();
        // Two tracked points 0.2 m apart print as 0.200 because metres keep three decimals.
        assertEquals("0.200 m", screen.result());
        assertTrue(ShadowLog.getLogsForTag("ArActivity").isEmpty());
    }

    @Test
    public void historyKeepsTheNewestHundred() {
        // Builds a full history of 100 entries in which each distance equals its index, with all
        // four lists the same length.
        MeasureHistory old = new MeasureHistory();
        for (int i = 0; i < 100; i++) {
            old.distances.add((float) i);
            old.labels.add("cm");
            old.timestamps.add((long) i);
            // Notes may be null, but each row still needs an entry so that this list's length
            // matches the others.
            old.notes.add(null);
        }
        ((App) RuntimeEnvironment.getApplication()).preferences.putString("resultJson", new Gson().toJson(old));
        ArScreen screen = new ArScreen();
        screen.measurePair();
        MeasureHistory history = history(screen);
        // Adding a 101st entry drops the oldest one: the new pair sits at index 0, old entries
        // 0..98 shift to 1..99, and old 99 is gone, as the next lines check.
        assertEquals(100, history.distances.size());
        assertEquals(100, history.notes.size());
        assertEquals("m", history.labels.get(0));
        assertEquals(0f, history.distances.get(1), 0f);
        assertEquals(98f, history.distances.get(99), 0f);
    }

    @Test
    public void stopsAtTenPairs() {
        ArScreen screen = new ArScreen();
        // Twenty-four taps at distinct points could make 12 pairs, but the activity keeps and
        // counts only 10.
        for (int i = 0; i < 24; i++) screen.tap(100 + 35 * i, 700 + 20 * i);
        assertEquals(10, screen.activity.distances.size());
        assertEquals(10, screen.app.preferences.getInt("measureCount", 0));
    }

    @Test
    public void tapBeforeTheFloorIsFoundPlacesNothing() {
        // With no frames drawn no plane is tracked, so the tap finds no hit and the guide still
        // asks for a start point even after a frame.
        ArScreen screen = new ArScreen(0);
        screen.tap(540, 800);
        screen.frame();
        assertEquals(string(R.string.guide_tap_start_point), screen.message());
    }

    @Test
    public void guideFollowsTheStepsAndHidesWhenOff() {
        // After one frame the floor is not yet found, so the guide asks for surface detection; the
        // next frame finds it.
        ArScreen screen = new ArScreen(1);
        assertEquals(string(R.string.guide_detect_surface), screen.message());
        screen.frame();
        assertEquals(string(R.string.guide_tap_start_point), screen.message());
        screen.tap(540, 800);
        assertEquals(string(R.string.guide_tap_end_point), screen.message());
        screen.tap(540, 1200);
        assertEquals(string(R.string.guide_measure_complete), screen.message());
        // Guide mode is read on resume; when it is off, the message view is hidden rather than
        // emptied.
        screen.app.preferences.putBoolean("guideMode", false);
        screen.controller.pause().resume();
        assertEquals(View.GONE, screen.activity.messageText.getVisibility());
    }

    @Test
    public void refreshClearsTheMeasurement() {
        ArScreen screen = new ArScreen();
        screen.measurePair();
        screen.activity.findViewById(R.id.imageButtonRefresh).performClick();
        screen.frame();
        // After a refresh, the result falls back to the dash placeholder followed by the current
        // unit.
        assertEquals("- - - -  m", screen.result());
        assertTrue(screen.activity.distances.isEmpty());
        // With the pair cleared, the next tap counts as a new start point, so the guide asks for
        // the end point.
        screen.tap(540, 800);
        assertEquals(string(R.string.guide_tap_end_point), screen.message());
    }

    @Test
    public void cameraButtonAsksForStorageThenSavesTheNextFrame() throws Exception {
        ArScreen screen = new ArScreen();
        screen.activity.findViewById(R.id.imageButtonCamera).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Without storage permission, the first click only requests it, under a nonzero code that
        // keeps this request apart from the camera request's 0.
        assertNotEquals(0, request.requestCode);

        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The phone's primary volume, which MediaStore saves to.
        File dir = screen.app.getFilesDir();
        shadowOf(screen.activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("primary", dir, dir,
                "Internal", true, false, true, false, false, 0, Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED));
        // With storage now granted, the click arms a capture that the next onDrawFrame carries
        // out.
        screen.activity.findViewById(R.id.imageButtonCamera).performClick();
        screen.activity.onDrawFrame(null);
        // The shutter flash
        assertTrue(screen.activity.findViewById(R.id.imageViewShutterEffect).getAnimation() instanceof AlphaAnimation);
        ContentResolver resolver = screen.app.getContentResolver();
        // Queries the primary images collection; the first row is the picture that was just saved.
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.getContentUri("external_primary"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Pictures/ArMeasure", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)).endsWith(".jpg"));
            // An IS_PENDING of 0 means the entry is published to other apps and not left
            // mid-write.
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external_primary"), cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = resolver.openInputStream(uri)) {
                // A JPEG; its EXIF dates are written through a file descriptor, which Robolectric cannot dup.
                assertEquals(0xFFD8, in.read() << 8 | in.read());
            }
        }
        // Saving again leaves no file open.
        int open = new File("/proc/self/fd").list().length;
        screen.activity.findViewById(R.id.imageButtonCamera).performClick();
        screen.activity.onDrawFrame(null);
        // Comparing against the descriptor count taken before the second save detects any file the
        // save leaves open.
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void buttonsOpenTheScreensAndNewLabelFollowsTheApps() {
        ArScreen screen = new ArScreen();
        ShadowActivity activity = shadowOf(screen.activity);
        screen.activity.findViewById(R.id.imageButtonSettings).performClick();
        // Each button starts its screen by explicit component; the shadow hands back started
        // intents in click order.
        assertEquals(SettingsActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        screen.activity.findViewById(R.id.imageButtonHistory).performClick();
        assertEquals(HistoryActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        screen.activity.findViewById(R.id.imageButtonScale).performClick();
        assertEquals(RulerActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());

        // The settings button's new label shows until every listed app has its versionCodeOfOpen
        // preference set to 36; the activity checks this again on resume and on window focus.
        assertEquals(View.VISIBLE, screen.activity.newLabelSettings.getVisibility());
        for (String app : new String[]{"SilentCamera", "QrCodeReader", "ArtFilter", "SilentVideo"}) {
            screen.app.preferences.putInt("versionCodeOfOpen" + app, 36);
        }
        screen.controller.pause().resume();
        screen.activity.onWindowFocusChanged(true);
        assertEquals(View.GONE, screen.activity.newLabelSettings.getVisibility());
    }
}
