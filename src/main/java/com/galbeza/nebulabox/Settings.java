/*
 * Wraps the private "settings" SharedPreferences and keeps a static handle to the most recently
 * built instance, so code without a Context can reach it.
 */
package com.galbeza.nebulabox;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private SharedPreferences sharedPref = null;
    private static Settings _current;

    public Settings(Context context) {
        sharedPref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Each construction replaces the shared instance, and getCurrent returns null until the
        // first one is created.
        _current = this;
    }
    public SharedPreferences getSharedPref() {
        return sharedPref;
    }
    public SharedPreferences.Editor edit() {
        return sharedPref.edit();
    }

    public static Settings getCurrent() {
        return _current;
    }
}
