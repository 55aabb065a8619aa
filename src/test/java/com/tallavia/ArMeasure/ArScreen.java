/*
 * Opens ArActivity for tests with the camera granted, then calls the renderer callbacks itself in
 * place of the GL thread. The constructor runs the surface callbacks and a chosen number of
 * frames. tap() sends a down and an up event and then draws one frame, so the touch the activity
 * queued is handled before the caller reads any text. message() and result() read the two
 * TextViews that the tests assert on.
 */
package com.tallavia.ArMeasure;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the AR screen opened with the camera allowed, and the GL thread's part played. */
class ArScreen {
    final App app = (App) RuntimeEnvironment.getApplication();
    final ActivityController<ArActivity> controller;
    final ArActivity activity;

    /** Opens the screen on a 1080x1920 surface and draws the given number of frames. */
    ArScreen(int frames) {
        // The camera must be granted before setup, or the activity asks for permission instead of
        // starting AR.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(ArActivity.class).setup();
        activity = controller.get();
        // The surface callbacks run in order, created then changed, with nulls for the GL objects;
        // the 1080x1920 size fixes where tap coordinates land on the scene.
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 1080, 1920);
        for (int i = 0; i < frames; i++) frame();
    }

    /** Opened until the floor is found, on the second frame. */
    ArScreen() {
        this(2);
    }

    void frame() {
        activity.onDrawFrame(null);
        // Idling the main looper runs UI updates posted during the frame, so the message and
        // result texts are current.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the AR view, then the frame that handles it. */
    void tap(float x, float y) {
        View view = activity.findViewById(R.id.surfaceview);
        long t = SystemClock.uptimeMillis();
        // Both events share the same down time and the up comes 50 ms later, which reads as a
        // short tap and not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frame();
    }

    /** Two taps 0.2406 m apart on the floor. */
    void measurePair() {
        tap(540, 800);
        tap(540, 1200);
    }

    String message() {
        return activity.messageText.getText().toString();
    }

    String result() {
        return activity.resultText.getText().toString();
    }
}
