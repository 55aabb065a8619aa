/*
 * Drives the settings screen: measurement unit, guide mode, reset, rating, reporting, sharing, the
 * privacy policy and links to other apps. setupViews wires every row once. updateNewLabels then
 * reads preferences back into the unit text, the guide switch and the "New" labels; it runs again
 * on resume and after each settings change, so the screen follows stored values. Opening certain
 * app rows stores 36 under a per-app key, and updateNewLabels compares against that number to hide
 * the row's label. The reset and unit dialogs share one dialog field, so neither opens over the
 * other.
 */
package com.tallavia.ArMeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class SettingsActivity extends Activity {

    Preferences prefs;
    App app;

    AlertDialog dialog;
    Switch guideModeSwitch;

    /**
     * Assigned in setupViews; updateNewLabels sets their visibility, so it must not run before
     * setupViews.
     */
    TextView newLabelSilentCamera;
    TextView newLabelQrCodeReader;
    TextView newLabelSilentVideo;
    TextView newLabelArtFilter;

    RateDialog reviewHelper; //評価
    NativeAdLoader nativeAdLoader; //ネイティブ広告

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) this.getApplication();
        prefs = app.preferences;

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // nativeAdLoader and reviewHelper are created in setupViews, which onCreate always calls,
        // so both are set here; the dialogs are dismissed so their windows do not leak.
        nativeAdLoader.destroyAd();
        if (dialog != null) dialog.dismiss();
        if (reviewHelper.dialog != null) reviewHelper.dialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back after installing or opening another app checks the New labels again and
        // reloads the unit and guide mode.
        updateNewLabels();
    }

    //指定したアプリを起動する
    void launchApp(String packageName) {
        try {
            // Null when the package is not installed or has no launcher entry; only then is the
            // event logged and the store page opened instead.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                app.logEvent("link_app", "app", packageName);

                //アプリが無ければストアでインストールを促す
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                // Limits the VIEW intent to the store app's package; if that app is absent,
                // startActivity throws and the catch below ignores the tap.
                intent.setPackage("com.android.vending");
            }
            startActivity(intent);
        } catch (Throwable e) {

        }
    }

    //プライバシーポリシーを開く
    void openPrivacyPolicy() {
        try {
            // Any failure, such as no app able to handle the URL, is swallowed, so the tap does
            // nothing.
            Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Throwable e) {

        }
    }

    //設定をリセットする
    void resetSettings() {
        // Writes the defaults back, and updateNewLabels then shows them in the unit text and the
        // switch; the switch listener may write guideMode again with the same value.
        prefs.putString("measureUnit", prefs.currentUnit);
        prefs.putBoolean("guideMode", true);
        updateNewLabels();
    }

    //Viewの呼び出し
    void setupViews() {
        this.setContentView(R.layout.activity_settings);

        //戻るボタンが押されたら
        ImageButton imageButtonReturn = findViewById(R.id.imageButtonReturn);
        imageButtonReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //おすすめアプリ(LINE)
        findViewById(R.id.imageButtonLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recommendApp("jp.naver.line.android");
            }
        });

        //おすすめアプリ(Facebook)
        findViewById(R.id.imageButtonFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recommendApp("com.facebook.katana");
            }
        });

        //おすすめアプリ(Twitter)
        findViewById(R.id.imageButtonTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recommendApp("com.twitter.android");
            }
        });

        //おすすめアプリ(Gmail)
        findViewById(R.id.imageButtonGmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a subject line and the store URL only to the package set below; hl carries
                // the device language, so a Japanese locale appends &hl=ja.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_text));
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=" + Locale.getDefault().getLanguage();
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.setType("text/Gmail");
                intent.setPackage("com.google.android.gm");
                startActivity(intent);
            }
        });

        //単位の変更
        LinearLayout linearLayoutUnit = findViewById(R.id.linearLayoutUnit);
        linearLayoutUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUnitDialog();
            }
        });

        //ガイドモードの設定
        guideModeSwitch = findViewById(R.id.switchGuideMode);
        // Every change is saved at once, whether it comes from a tap, the row click below or
        // updateNewLabels; setChecked fires this listener only when the state actually changes.
        guideModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean("guideMode", isChecked);
            }
        });

        LinearLayout linearLayoutGuideMode = findViewById(R.id.linearLayoutGuideMode);
        linearLayoutGuideMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the switch sends the save through its listener instead of writing
                // preferences here.
                guideModeSwitch.setChecked(!guideModeSwitch.isChecked());
            }
        });

        LinearLayout linearLayoutReset = findViewById(R.id.linearLayoutReset);
        linearLayoutReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetDialog();
            }
        });

        //評価
        LinearLayout linearLayoutRate = findViewById(R.id.linearLayoutRate);
        linearLayoutRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewHelper.openStore();
            }
        });

        //問題を報告
        LinearLayout linearLayoutReport = findViewById(R.id.linearLayoutReport);
        linearLayoutReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewHelper.sendReport();
            }
        });

        //共有
        LinearLayout linearLayoutShare = findViewById(R.id.linearLayoutShare);
        linearLayoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });


        //プライバシーポリシー
        LinearLayout linearLayoutPrivacyPolicy = findViewById(R.id.linearLayoutPrivacyPolicy);
        linearLayoutPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        //SilentCamera
        newLabelSilentCamera = findViewById(R.id.textViewNewLabelSilentCamera);
        LinearLayout linearLayoutSilentCamera = findViewById(R.id.linearLayoutSilentCamera);
        linearLayoutSilentCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing 36 meets the threshold tested in updateNewLabels, so this row's New
                // label is hidden at the next refresh, such as on returning to this screen.
                launchApp("com.tallavia.SilentCamera");
                prefs.putInt("versionCodeOfOpenSilentCamera", 36);
            }
        });

        //TextScanner
        LinearLayout linearLayoutTextScanner = findViewById(R.id.linearLayoutTextScanner);
        linearLayoutTextScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row has no New label to track, so only the launch happens.
                launchApp("com.tallavia.TextScanner");
            }
        });

        //QrCodeReader
        newLabelQrCodeReader = findViewById(R.id.textViewNewLabelQrCodeReader);
        LinearLayout linearLayoutQrCodeReader = findViewById(R.id.linearLayoutQrCodeReader);
        linearLayoutQrCodeReader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp("com.tallavia.QRcodeReader");
                // The same bookkeeping as the row above, each with its own key.
                prefs.putInt("versionCodeOfOpenQrCodeReader", 36);
            }
        });

        //SilentVideo
        newLabelSilentVideo = findViewById(R.id.textViewNewLabelSilentVideo);
        LinearLayout linearLayoutSilentVideo = findViewById(R.id.linearLayoutSilentVideo);
        linearLayoutSilentVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp("com.tallavia.SilentVideo");
                prefs.putInt("versionCodeOfOpenSilentVideo", 36);
            }
        });

        //ArtFilter
        newLabelArtFilter = findViewById(R.id.textViewNewLabelArtFilter);
        LinearLayout linearLayoutArtFilter = findViewById(R.id.linearLayoutArtFilter);
        linearLayoutArtFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp("com.tallavia.ArtFilter");
                prefs.putInt("versionCodeOfOpenArtFilter", 36);
            }
        });

        //LinkCamera
        LinearLayout linearLayoutLinkCamera = findViewById(R.id.linearLayoutLinkCamera);
        linearLayoutLinkCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp("com.tallavia.LinkCamera");
            }
        });

        // Runs after every label and the switch listener are assigned; the switch write-back here
        // stores the value just read.
        updateNewLabels();

        nativeAdLoader = new NativeAdLoader(this, R.id.frameLayoutNativeAd);
        nativeAdLoader.loadAd();

        reviewHelper = new RateDialog(this, dialog);
        if (reviewHelper.shouldShowRateDialog()) {
            reviewHelper.show();
        }
    }

    //アプリのシェア
    void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // No target package is set, so the system decides which app receives the plain-text share.
        String url = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=" + Locale.getDefault().getLanguage();
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(intent);
    }

    //他のアプリ経由でこのアプリを勧める
    void recommendApp(String packageName) {
        try {
            // Acts only when the target app can be launched; otherwise the tap does nothing and
            // nothing is logged.
            if (getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=" + Locale.getDefault().getLanguage();
                Intent intent = new Intent();
                // One package gets a VIEW intent whose custom-scheme URI carries the
                // recommendation text, a run of spaces and the store URL; every other package gets
                // a plain-text ACTION_SEND aimed at that package.
                if (packageName.equals("jp.naver.line.android")) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("line://msg/text/" + getString(R.string.recommend_text) + "     " + url));
                } else {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setPackage(packageName);
                    intent.setType("text/plain");

                    intent.putExtra(Intent.EXTRA_TEXT, url);
                }
                startActivity(intent);
                // Logged after startActivity, so a launch that throws is not counted.
                app.logEvent("share", "app", packageName);
            }
        } catch (Throwable e) {

        }
    }

    void showResetDialog() {
        // Uses the same dialog field as the guard in showUnitDialog, so neither dialog opens over
        // the other.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.reset));
        builder.setMessage(getString(R.string.reset_alert));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                resetSettings();
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        dialog = builder.create();
        dialog.show();
    }

    void showUnitDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.unit));

        // The tapped index maps straight back into Preferences.units, so the stored string is
        // exactly the label shown.
        builder.setItems(Preferences.units, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.putString("measureUnit", Preferences.units[which]);
                // updateNewLabels also rewrites the unit text, so the new choice appears at once.
                updateNewLabels();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    //単位表示、ガイドモード、Newラベルの更新
    void updateNewLabels() {
        TextView textViewUnit = findViewById(R.id.textViewUnit);
        // Falls back to prefs.currentUnit when nothing is stored, the same value resetSettings
        // writes.
        textViewUnit.setText(prefs.getString("measureUnit", prefs.currentUnit));

        // guideMode defaults to true, matching resetSettings.
        guideModeSwitch.setChecked(prefs.getBoolean("guideMode", true));

        boolean installedSilentCamera = (getPackageManager().getLaunchIntentForPackage("com.tallavia.SilentCamera") != null);
        // Visible only when the stored number is below 36 (0 if never set) and the app is not
        // installed. For example, a stored 0 with the app absent shows the label, while installing
        // the app hides it whatever is stored.
        if (prefs.getInt("versionCodeOfOpenSilentCamera", 0) < 36 && !installedSilentCamera) {
            newLabelSilentCamera.setVisibility(View.VISIBLE); //「New」の表示
        } else {
            newLabelSilentCamera.setVisibility(View.GONE);
        }

        // The remaining labels follow the same rule, each with its own key and package.
        boolean installedQrCodeReader = (getPackageManager().getLaunchIntentForPackage("com.tallavia.QRcodeReader") != null);
        if (prefs.getInt("versionCodeOfOpenQrCodeReader", 0) < 36 && !installedQrCodeReader) {
            newLabelQrCodeReader.setVisibility(View.VISIBLE); //「New」の表示
        } else {
            newLabelQrCodeReader.setVisibility(View.GONE);
        }

        boolean installedArtFilter = (getPackageManager().getLaunchIntentForPackage("com.tallavia.ArtFilter") != null);
        if (prefs.getInt("versionCodeOfOpenArtFilter", 0) < 36 && !installedArtFilter) {
            newLabelArtFilter.setVisibility(View.VISIBLE); //「New」の表示
        } else {
            newLabelArtFilter.setVisibility(View.GONE);
        }

        boolean installedSilentVideo = (getPackageManager().getLaunchIntentForPackage("com.tallavia.SilentVideo") != null);
        if (prefs.getInt("versionCodeOfOpenSilentVideo", 0) < 36 && !installedSilentVideo) {
            newLabelSilentVideo.setVisibility(View.VISIBLE); //「New」の表示
        } else {
            newLabelSilentVideo.setVisibility(View.GONE);
        }
    }

}
