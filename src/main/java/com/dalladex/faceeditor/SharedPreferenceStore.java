package com.dalladex.faceeditor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, kept in the "SharedPreferenceStore" preferences. BlendMish sets the
 * stored time back to 0 whenever it is created, restarted or resumed.
 */
public class SharedPreferenceStore {

    SharedPreferences preferences;

    public SharedPreferenceStore(Context context) {
        preferences = context.getSharedPreferences("SharedPreferenceStore", Context.MODE_PRIVATE);
    }

    public void setTime(long time) {
        preferences.edit().putLong("time", time).apply();
    }
}
