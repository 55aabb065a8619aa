/*
 * Shows an on-screen ruler image sized from the display's vertical pixel density, in inches or
 * centimeters as chosen in a unit dialog and saved under "displayRulerUnit". onCreate inflates the
 * layout first, then measureScreen fills displayMetrics, and only then does updateRulerImage read
 * it; in any other order updateRulerImage would find displayMetrics still null.
 */
package com.tallavia.ArMeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class RulerActivity extends Activity {

    Preferences prefs;
    App app;

    DisplayMetrics displayMetrics;
    float widthPx;
    float heightPx;
    float widthCm;
    float heightCm;

    float rulerLength = 1920;

    float unitsPerInch = 254;
    AlertDialog dialog;

    //定規画像の種類とImageViewの大きさを設定
    void updateRulerImage() {
        // The image height is rulerLength scaled by ydpi over unitsPerInch. With ydpi 508 the
        // factor is 2, so the image is 3840 px tall, while its width is the full screen width.
        float unitsPerPixel = displayMetrics.ydpi / unitsPerInch;
        int imageHeight = (int) (rulerLength * unitsPerPixel);

        ImageView imageViewRuler = this.findViewById(R.id.imageViewRuler);
        // Any stored value other than "in" shows the centimeter image.
        if (prefs.getString("displayRulerUnit", prefs.defaultUnit).equals("in")) {
            imageViewRuler.setImageResource(R.drawable.ruler_inch);
        } else {
            imageViewRuler.setImageResource(R.drawable.ruler_cm);
        }
        imageViewRuler.setLayoutParams(new FrameLayout.LayoutParams((int) widthPx, imageHeight));
    }

    //画面サイズの測定
    void measureScreen() {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        widthPx = displayMetrics.widthPixels;
        heightPx = displayMetrics.heightPixels;
        //単位をインチからセンチに変換
        widthCm = widthPx / displayMetrics.xdpi * 2.54f;
        // Pixels divided by dots per inch give inches, and times 2.54 give centimeters; for
        // example, 1920 px at 480 ydpi is 4 in, or 10.16 cm.
        heightCm = heightPx / displayMetrics.ydpi * 2.54f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) this.getApplication();
        prefs = app.preferences;

        setupViews();

        measureScreen();
        updateRulerImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) dialog.dismiss();
    }

    //Viewの呼び出し
    void setupViews() {
        this.setContentView(R.layout.activity_ruler);

        ImageButton imageButtonReturn = findViewById(R.id.imageButtonReturn);
        imageButtonReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageButton imageButtonSettings = findViewById(R.id.imageButtonSettings);
        imageButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnitDialog();
            }
        });
    }

    void showUnitDialog() {
        // Stops a second dialog from opening on repeated taps.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.unit));

        String[] items = new String[2];
        items[0] = "inch";
        items[1] = "cm";

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ImageView imageViewRuler = findViewById(R.id.imageViewRuler);
                // Only the image changes; the size set in updateRulerImage depends on ydpi alone,
                // so it needs no recomputing.
                if (which == 0) {
                    prefs.putString("displayRulerUnit", "in");
                    imageViewRuler.setImageResource(R.drawable.ruler_inch);
                } else {
                    prefs.putString("displayRulerUnit", "cm");
                    imageViewRuler.setImageResource(R.drawable.ruler_cm);
                }
            }
        });

        dialog = builder.create();
        dialog.show();
    }
}
