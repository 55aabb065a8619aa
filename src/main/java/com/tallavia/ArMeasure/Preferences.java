/*
 * Wraps the app's private SharedPreferences file named info. Typed getters return the given
 * default for missing keys, and each put applies through one shared editor, so writes reach disk
 * asynchronously.
 */
package com.tallavia.ArMeasure;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Both start from the default_unit string resource; currentUnit holds the active unit.
     */
    String currentUnit, defaultUnit;
    /**
     * Unit codes, ordered from millimetres to yards.
     */
    static final String[] units = new String[]{"mm", "cm", "m", "in", "ft", "yd"};
    static final String defaultValue = null;

    boolean getBoolean(String key, boolean defaultValue) {return prefs.getBoolean(key, defaultValue);}
    int getInt(String key, int defaultValue) {return prefs.getInt(key, defaultValue);}
    long getLong(String key, long defaultValue) {return prefs.getLong(key, defaultValue);}
    String getString(String key, String defaultValue) {return prefs.getString(key, defaultValue);}

    void putBoolean(String key, boolean value) {editor.putBoolean(key, value).apply();}
    void putInt(String key, int value) {editor.putInt(key, value).apply();}
    void putLong(String key, long value) {editor.putLong(key, value).apply();}
    void putString(String key, String value) {editor.putString(key, value).apply();}

    Preferences(Context context) {
        prefs = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.apply();
        currentUnit = context.getString(R.string.default_unit);
        defaultUnit = context.getString(R.string.default_unit);
    }

}
