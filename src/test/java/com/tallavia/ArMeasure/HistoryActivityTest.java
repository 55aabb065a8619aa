/*
 * Seeds the resultJson preference with a MeasureHistory built by open(), launches HistoryActivity,
 * and inspects its list by asking the adapter for row views directly. The edit button opens a list
 * dialog: item 0 deletes everything after a confirmation, and item 1 turns on edit mode with a
 * delete button on each row. Deletions are checked both in the adapter and in the saved JSON,
 * whose four parallel lists must stay the same length.
 */
package com.tallavia.ArMeasure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * A fixed local time five minutes past midnight on January 2 (month index 0), chosen to check
     * the kk hour format.
     */
    private final long time = new GregorianCalendar(2024, 0, 2, 0, 5, 9).getTimeInMillis();

    /** Saves unit/value pairs as ArActivity does (newest first, same time each), then opens History. */
    private HistoryActivity open(Object... unitsAndValues) {
        MeasureHistory h = new MeasureHistory();
        // Arguments come in unit, value pairs, each stored with the same timestamp and a null
        // note.
        for (int i = 0; i < unitsAndValues.length; i += 2) {
            h.labels.add((String) unitsAndValues[i]);
            h.distances.add((Float) unitsAndValues[i + 1]);
            h.timestamps.add(time);
            h.notes.add(null);
        }
        // A call with no pairs writes nothing, so History opens with whatever the preference
        // already holds.
        if (h.distances.size() > 0) app.preferences.putString("resultJson", new Gson().toJson(h));
        return Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    private View row(HistoryActivity a, int i) {
        // Building a row with no convertView goes through the adapter's inflate path without
        // needing layout or scrolling.
        return a.historyList.getAdapter().getView(i, null, a.historyList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void menu(HistoryActivity a, int item) {
        a.findViewById(R.id.imageButtonEditHistory).performClick();
        // Clicks an item in the latest dialog; idling runs the list or dialog updates posted to
        // the main looper.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int noneVisibility(HistoryActivity a) {
        return a.findViewById(R.id.textViewNoneHistory).getVisibility();
    }

    @Test
    public void rowsShowValueWithTheUnitsDecimalsUnitAndDate() {
        // Each value tests one unit's rounding: 1.23456 m to 1.235 at three decimals, 241.4 mm to
        // 241, 24.06 cm to 24.1, 9.47 in to 9.5, 0.789 ft to 0.79, and 0.2631 yd to 0.263.
        HistoryActivity a = open("m", 1.23456f, "mm", 241.4f, "cm", 24.06f, "in", 9.47f, "ft", 0.789f, "yd", 0.2631f);
        String[] values = {"1.235", "241", "24.1", "9.5", "0.79", "0.263"};
        String[] units = {"m", "mm", "cm", "in", "ft", "yd"};
        for (int i = 0; i < values.length; i++) {
            View row = row(a, i);
            assertEquals(values[i], text(row, R.id.textViewHistoryDistance));
            assertEquals(units[i], text(row, R.id.textViewHistoryUnit));
            // kk: the hour after midnight is 24
            assertEquals("2024/01/02 24:05:09", text(row, R.id.textViewHistoryDate));
            // Delete buttons stay hidden until edit mode is chosen from the menu.
            assertEquals(View.GONE, row.findViewById(R.id.ImageButtonDelete).getVisibility());
        }
        // INVISIBLE, not GONE, so the no-history text keeps its space in the layout while rows are
        // shown.
        assertEquals(View.INVISIBLE, noneVisibility(a));
    }

    @Test
    public void editModeDeletesOneRowAndSavesTheRest() {
        HistoryActivity a = open("m", 3f, "cm", 2f, "mm", 1f);
        menu(a, 1);
        View middle = row(a, 1);
        assertEquals(View.VISIBLE, middle.findViewById(R.id.ImageButtonDelete).getVisibility());
        middle.findViewById(R.id.ImageButtonDelete).performClick();
        // Deleting the middle row removes index 1 from every list: distances 3, 2, 1 become 3, 1,
        // and labels m, cm, mm become m, mm.
        MeasureHistory saved = new Gson().fromJson(app.preferences.getString("resultJson", null), MeasureHistory.class);
        assertEquals("[3.0, 1.0]", saved.distances.toString());
        assertEquals("[m, mm]", saved.labels.toString());
        assertEquals(2, saved.timestamps.size());
        assertEquals(2, saved.notes.size());
        assertEquals(2, a.historyList.getAdapter().getCount());
        assertEquals("mm", text(row(a, 1), R.id.textViewHistoryUnit));
    }

    @Test
    public void deleteAllAsksFirstThenShowsNoHistory() {
        HistoryActivity a = open("m", 3f, "cm", 2f);
        menu(a, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.delete_all_history_alert), shadowOf(confirm).getMessage().toString());
        // Nothing is removed while the confirmation is still open.
        assertEquals(2, a.historyList.getAdapter().getCount());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.historyList.getAdapter().getCount());
        assertEquals(View.VISIBLE, noneVisibility(a));
        // Reopened, the history stays empty.
        assertEquals(View.VISIBLE, noneVisibility(open()));
    }

    @Test
    public void emptyHistoryShowsNoHistoryText() {
        HistoryActivity a = open();
        assertEquals(View.VISIBLE, noneVisibility(a));
        assertEquals(0, a.historyList.getAdapter().getCount());
    }
}
