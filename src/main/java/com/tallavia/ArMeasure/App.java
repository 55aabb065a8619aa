/*
 * Runs once per process before any screen opens. It creates the shared Preferences, puts a crash
 * counter in front of the existing default handler, and then starts ads and Firebase. Because the
 * handler reads from preferences, preferences must be set before countUncaughtExceptions is
 * called.
 */
package com.tallavia.ArMeasure;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;

/**
 * Sets up what every screen shares: the preferences, the ads, and Firebase for push messages.
 * Uncaught exceptions are counted under "uncaughtException", which RateDialog reads.
 */
public class App extends Application {

    private static final String TAG = "App";

    Preferences preferences;
    // Push messages sent to this topic reach every installation.
    final String messagingTopic = "all";

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new Preferences(this);
        countUncaughtExceptions();
        NativeAdLoader.initAds(this);
        // Firebase options come from the google_app_id, google_api_key, project_id and
        // gcm_defaultSenderId strings.
        FirebaseApp.initializeApp(this);
    }

    void countUncaughtExceptions() {
        // Captured before it is replaced, so the earlier handler still runs once the count is
        // written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // commit, not apply: the process ends right after the previous handler.
            getSharedPreferences("info", MODE_PRIVATE).edit()
                    .putInt("uncaughtException", preferences.getInt("uncaughtException", 0) + 1).commit();
            // Null when no default handler was set; in that case the count is the only thing that
            // happens.
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    void logEvent(String event, String key, String value) {
        // Writes to Logcat only, in the form "event: key=value".
        Log.i(TAG, event + ": " + key + "=" + value);
    }
}
