/*
 * Shows the saved measurement history as a list and lets the user delete all of it or single rows.
 * setupViews decodes the JSON stored under "resultJson" into a MeasureHistory, and the list
 * adapter is built directly over its distances list. Deletions change that history, write it back
 * to preferences and redraw the list with invalidateViews. editMode decides whether each row shows
 * its delete button. One AlertDialog field holds whichever delete dialog was shown last, so
 * onDestroy can dismiss it.
 */
package com.tallavia.ArMeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends Activity {

    Preferences prefs;
    App app;

    /**
     * Must hold distances, labels and timestamps of equal length, because getView indexes all
     * three with the same position.
     */
    MeasureHistory history;

    ListView historyList;
    /**
     * When true, every bound row shows a delete button; enterEditMode and exitEditMode switch the
     * toolbar icon to match.
     */
    boolean editMode = false;
    /**
     * Shared by the delete menu and the delete-all confirmation; whichever was created later
     * replaces the reference.
     */
    AlertDialog dialog;

    RateDialog reviewHelper;
    NativeAdLoader nativeAdLoader;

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
        // nativeAdLoader is created in setupViews during onCreate, so it is set by now.
        nativeAdLoader.destroyAd();
        // Dialogs still showing when the activity goes away would leak their window, so both are
        // dismissed here.
        if (dialog != null) dialog.dismiss();
        if (reviewHelper.dialog != null) reviewHelper.dialog.dismiss();
    }


    //履歴をすべて削除する
    void clearHistory() {
        // The adapter wraps history.distances, so invalidateViews redraws from whatever history
        // now holds.
        history.clear();
        historyList.invalidateViews();
        // Stores the same default that setupViews reads when nothing is saved, instead of
        // serializing the emptied history.
        prefs.putString("resultJson", Preferences.defaultValue);

        TextView textViewNoneHistory = this.findViewById(R.id.textViewNoneHistory);
        textViewNoneHistory.setVisibility(View.VISIBLE);
        // exitEditMode also restores the edit icon, so the check icon does not linger once the
        // list is empty.
        exitEditMode();
    }

    void deleteItem(int position) {
        // position is the row index captured when the row was bound; every deletion invalidates
        // the views, so rows are rebound with current indices before the next tap.
        history.removeAt(position);

        Gson gson = new Gson();
        // The whole history is serialized again, so the stored JSON mirrors the in-memory lists
        // after each removal.
        String json = gson.toJson(history);
        //履歴として保存する
        prefs.putString("resultJson", json);

        // With nothing left there is nothing to edit, so the empty label appears and edit mode
        // ends; exitEditMode redraws the list itself.
        if (history.distances.size() == 0) {
            TextView textViewNoneHistory = this.findViewById(R.id.textViewNoneHistory);
            textViewNoneHistory.setVisibility(View.VISIBLE);
            exitEditMode();
        } else {
            historyList.invalidateViews();
        }
    }

    //選択削除を終了する
    void exitEditMode() {
        editMode = false;
        historyList.invalidateViews();
        ImageButton imageButtonEditHistory = findViewById(R.id.imageButtonEditHistory);
        imageButtonEditHistory.setImageResource(R.drawable.ic_edit_white_24dp);
    }

    void setupViews() {
        this.setContentView(R.layout.activity_history);

        //保存した履歴をクラスにデコードする
        Gson gson = new Gson();
        // If the stored string decodes to null, a fresh MeasureHistory takes its place, so the
        // size checks and the adapter never see null.
        history = gson.fromJson(prefs.getString("resultJson", Preferences.defaultValue), MeasureHistory.class);
        if (history == null) {
            history = new MeasureHistory();
        }

        HistoryAdapter adapter = new HistoryAdapter(this, 0, history.distances);

        historyList = this.findViewById(R.id.listViewHistory);
        historyList.setAdapter(adapter);

        TextView textViewNoneHistory = findViewById(R.id.textViewNoneHistory);

        if (history.distances.size() == 0) {
            textViewNoneHistory.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's layout space.
            textViewNoneHistory.setVisibility(View.INVISIBLE);
        }

        ImageButton imageButtonReturn = findViewById(R.id.imageButtonReturn);
        imageButtonReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton imageButtonEditHistory = findViewById(R.id.imageButtonEditHistory);
        imageButtonEditHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //履歴がある時のみ、削除メニューを表示するか選択削除を終了する
                if (history.distances.size() > 0) {
                    if (!editMode) {
                        showDeleteMenu();
                    } else {
                        exitEditMode();
                    }
                }
            }
        });

        nativeAdLoader = new NativeAdLoader(this, R.id.frameLayoutNativeAd);
        nativeAdLoader.loadAd();

        reviewHelper = new RateDialog(this, dialog);
        if (reviewHelper.shouldShowRateDialog()) {
            reviewHelper.show();
        }
    }

    //全履歴削除の確認ダイアログを表示する
    void showDeleteAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.delete_all_history_alert));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                clearHistory();
            }
        });
        // A null listener means "no" only closes the dialog.
        builder.setNegativeButton(R.string.no, null);
        // Overwriting the field lets onDestroy dismiss this confirmation; the item list that
        // opened it closes by itself once an item is picked.
        dialog = builder.create();
        dialog.show();
    }

    //履歴削除の項目を表示
    void showDeleteMenu() {
        // Blocks a second menu when the edit button is tapped while one is already open.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_history));
        String[] items = new String[3];
        items[0] = getString(R.string.delete_all_history);
        items[1] = getString(R.string.delete_select_history);
        items[2] = getString(R.string.cancel);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices follow items: 0 deletes all, 1 toggles select delete, 2 cancels. Cancel
                // needs no branch because picking any item closes the list.
                if (which == 0) {
                    //確認ダイアログを表示して全履歴を削除
                    showDeleteAllDialog();
                } else if (which == 1 && history.distances.size() > 0) {
                    //選択削除
                    if (!editMode) {
                        enterEditMode();
                    } else {
                        exitEditMode();
                    }
                }
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    //選択削除モードに入る
    void enterEditMode() {
        editMode = true;
        historyList.invalidateViews();
        ImageButton imageButtonEditHistory = findViewById(R.id.imageButtonEditHistory);
        imageButtonEditHistory.setImageResource(R.drawable.ic_check_circle_white_24dp);
    }

    class HistoryAdapter extends ArrayAdapter<Float> {

        private LayoutInflater inflater;

        public HistoryAdapter(Context context, int resource, List<Float> objects) {
            super(context, resource, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            float distance = history.distances.get(position);
            String unit = history.labels.get(position);
            long time = history.timestamps.get(position);

            if (view == null) {
                // A recycled row is reused as it is, so every field below, including the delete
                // button's visibility, is set again on each bind.
                view = inflater.inflate(R.layout.custom_list_history, null);
            }
            TextView textViewHistoryDistance = view.findViewById(R.id.textViewHistoryDistance);
            // Decimal places depend on the unit. For example, 1.23456 with "m" shows "1.235",
            // 1234.56 with "mm" shows "1235", and unknown units fall back to one place.
            String format;
            if (unit.equals("m")) {
                format = "%.3f";
            } else if (unit.equals("mm")) {
                format = "%.0f";
            } else if (unit.equals("cm") || unit.equals("in")) {
                format = "%.1f";
            } else if (unit.equals("ft")) {
                format = "%.2f";
            } else if (unit.equals("yd")) {
                format = "%.3f";
            } else {
                format = "%.1f";
            }
            // Locale.US keeps the decimal separator a period whatever the device locale.
            textViewHistoryDistance.setText(String.format(Locale.US, format, distance));

            TextView textViewHistoryUnit = view.findViewById(R.id.textViewHistoryUnit);
            textViewHistoryUnit.setText(unit);

            TextView textViewHistoryDate = view.findViewById(R.id.textViewHistoryDate);
            Date date = new Date(time);
            // kk is the 1 to 24 hour field, so a time just after midnight such as 00:05:09 prints
            // as 24:05:09.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd kk':'mm':'ss", Locale.US);
            textViewHistoryDate.setText(sdf.format(date));

            ImageButton imageButtonDelete = view.findViewById(R.id.ImageButtonDelete);
            //選択削除
            if (editMode) {
                imageButtonDelete.setVisibility(View.VISIBLE);
                // The listener is registered again on each bind, so it always deletes the row's
                // current position.
                imageButtonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteItem(position);
                    }
                });
            } else {
                // GONE collapses the button, so rows outside edit mode leave no space for it.
                imageButtonDelete.setVisibility(View.GONE);
            }
            return view;
        }
    }

}
