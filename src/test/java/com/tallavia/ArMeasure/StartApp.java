/*
 * Runs the whole app in Robolectric on the test thread: it resolves the launcher activity through
 * the package manager, drives its lifecycle through an ActivityController, and then calls the
 * activity's onSurfaceCreated, onSurfaceChanged and onDrawFrame itself, in the order a GL thread
 * would. Taps go through the surface view's dispatchTouchEvent, so they reach whatever touch
 * handling the view has. After each tap, one frame is drawn and its text is printed. Permission
 * and resume come first, the surface and its size come before any frame, and teardown comes last.
 */
package com.tallavia.ArMeasure;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the manifest's launcher activity as a phone would (App first), grants the
 * camera permission at its prompt, plays the GL thread's part on a 1080x1920 surface, taps the
 * points given as -Dtaps="x,y x,y ..." and prints what the screen shows after each frame.
 * Run with: mvn -q test -Dtest=StartApp [-Dtaps="540,800 540,1200"]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch);
        controller.setup();
        // The cast assumes the launcher is ArActivity; any other launcher fails here with
        // ClassCastException before anything is printed.
        ArActivity activity = (ArActivity) controller.get();
        System.out.println("app: " + app.getClass().getSimpleName() + ", screen: " + activity.getClass().getSimpleName());
        // The camera prompt: the user allows it, and the screen resumes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant result 0 is PackageManager.PERMISSION_GRANTED, matching the shadow grant just
        // above.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // Pausing and resuming runs the activity's onResume again, now with the permission held,
        // as a phone does once the prompt closes.
        controller.pause().resume();
        activity.onWindowFocusChanged(true);

        // Null is passed for the GL10 and EGLConfig arguments, so these calls work only while the
        // activity does not use them.
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 1080, 1920);
        int step = 0;
        frame(activity, ++step, "");
        frame(activity, ++step, "");
        String taps = System.getProperty("taps", "").trim();
        // An empty property yields no taps; splitting "" would give one empty entry, which
        // parseFloat rejects. With "540,800 540,1200" there are two taps.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
            String[] xy = tap.split(",");
            // Each tap must be "x,y": a missing comma throws ArrayIndexOutOfBoundsException and a
            // non-number throws NumberFormatException.
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            long t = SystemClock.uptimeMillis();
            // DOWN and UP share down time t, and UP's event time is t + 50, so each tap is a 50 ms
            // press at the same point.
            activity.findViewById(R.id.surfaceview).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            activity.findViewById(R.id.surfaceview).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            frame(activity, ++step, " after tap at " + tap);
        }
        // Teardown follows the lifecycle order so that onPause, onStop and onDestroy each run
        // once.
        controller.pause().stop().destroy();
    }

    private static void frame(ArActivity activity, int step, String what) {
        activity.onDrawFrame(null);
        // Runs the tasks already queued on the main looper, so text posted from the draw call is
        // set before it is read below.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("frame " + step + what + ": guide \"" + activity.messageText.getText()
                + "\", result \"" + activity.resultText.getText() + "\"");
    }
}
