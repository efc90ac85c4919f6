package com.pelnobex.campusm.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The "_shouldCheck*" flags of the permission flows: a flag reads true until it is saved false.
 */
public final class SharedPreferencesHelper {

    private static final String PREFS = "campusm_flags";

    private SharedPreferencesHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, true);
    }
}
