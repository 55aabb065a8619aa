/*
 * Decides when to ask for a rating and shows the prompt. shouldShowRateDialog reads counters from
 * the shared Preferences. show builds a dialog whose four buttons each log an event, dismiss it
 * and update those counters: rate, deny and report set isRated so the prompt never returns, while
 * later resets the measure count and stamps the time. The context must be an Activity whose
 * Application is App.
 */
package com.tallavia.ArMeasure;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

class RateDialog {
    Context context;
    Preferences prefs;
    App app;
    AlertDialog dialog;

    RateDialog(Context context, AlertDialog dialog) {
        this.context = context;
        this.dialog = dialog;
        this.app = (App) ((Activity)context).getApplication();
        this.prefs = this.app.preferences;
    }

    /**
     * isRated is stored before the launch, so the prompt stays off even if no store app opens the
     * link and the exception is swallowed.
     */
    void openStore() {
        try {
            prefs.putBoolean("isRated", true);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            launchIntent.setPackage("com.android.vending");
            context.startActivity(launchIntent);
        } catch (Throwable ignored) {}
    }

    /**
     * Uses an explicit send to the com.google.android.gm package when it has a launch intent, else
     * a generic mailto SENDTO; the body appends manufacturer, device, Android release and version
     * code.
     */
    void sendReport() {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Intent i;
            if (context.getPackageManager().getLaunchIntentForPackage("com.google.android.gm") == null) {
                i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
            } else {
                i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.setType("text/Gmail");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                i.setPackage("com.google.android.gm");
            }
            i.putExtra(Intent.EXTRA_SUBJECT, "[" + context.getString(R.string.app_name) + "] " + context.getString(R.string.report_title));
            i.putExtra(Intent.EXTRA_TEXT, "[" + context.getString(R.string.report_title) + "]\n" + context.getString(R.string.report_message) +
                    "\n\n\n\n\n[Device]\nVendor: " + Build.MANUFACTURER + "\nModel: " + Build.DEVICE + "\nAndroid: " + Build.VERSION.RELEASE + "\nVersion: " + versionCode + " " );
            context.startActivity(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true only when not yet rated, at least 20 measures are counted and at most 10
     * uncaught exceptions are recorded; for example, count 25 and 3 exceptions gives true. The
     * days check fails only if the stored time lies in the future.
     */
    boolean shouldShowRateDialog() {
        if (prefs.getBoolean("isRated", false))
            return false;
        int measureCountForDlg = prefs.getInt("measureCountForRateDialog", 0);
        int days = (int) ((System.currentTimeMillis() - prefs.getLong("lastDateOfRateDialogShow", 0L)) / (1000 * 60 * 60 * 24));
        int uncaughtExceptionNumber = prefs.getInt("uncaughtException", 0);
        return measureCountForDlg >= 20 && days >= 0 && uncaughtExceptionNumber <= 10;
    }

    @SuppressLint("InflateParams")
    void show() {
        // Keeps a second call from stacking another dialog over one still on screen.
        if (dialog != null && dialog.isShowing()) return;
        LayoutInflater inflater = (LayoutInflater)  context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View dialogView = inflater.inflate(R.layout.rate_dialog, ((Activity)context).findViewById(R.id.linearLayoutRateDialog));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        // Back and outside taps can't close it, so one of the four buttons must be chosen.
        builder.setCancelable(false);
        dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));

        Button buttonPos = dialogView.findViewById(R.id.PositiveButton);
        buttonPos.setOnClickListener(view -> {
            app.logEvent("rate_dialog", "action", "rate");
            dialog.dismiss();
            openStore();
        });

        Button buttonNeg = dialogView.findViewById(R.id.NegativeButton);
        buttonNeg.setOnClickListener(view -> {
            app.logEvent("rate_dialog", "action", "deny");
            prefs.putBoolean("isRated", true);
            dialog.dismiss();
        });

        Button buttonReport = dialogView.findViewById(R.id.ReportButton);
        buttonReport.setOnClickListener(view -> {
            app.logEvent("rate_dialog", "action", "report");
            prefs.putBoolean("isRated", true);
            dialog.dismiss();
            sendReport();
        });

        Button buttonNeutr = dialogView.findViewById(R.id.NeutralButton);
        buttonNeutr.setOnClickListener(view -> {
            app.logEvent("rate_dialog", "action", "later");
            prefs.putInt("measureCountForRateDialog", 0);
            prefs.putLong("lastDateOfRateDialogShow", System.currentTimeMillis());
            dialog.dismiss();
        });

        dialog.show();
    }

}
