/*
 * Stores a single Moodle token string in private preferences and reads it back, giving null until
 * one has been saved.
 */
package com.pelnobex.campusm.iaap;

import android.content.Context;

/** Keeps the Moodle token a web page hands over as campusm://token=TOKEN. */
public class TokenManager {
    private static final String PREFS = "cmTokens";
    private static final String MOODLE_TOKEN = "moodleToken";
    private static final String PREFIX = "campusm://token=";

    public void saveMoodleToken(Context context, String url) {
        String token = url;
        int at = url.indexOf(PREFIX);
        if (at >= 0) token = url.substring(at + PREFIX.length());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(MOODLE_TOKEN, token).apply();
    }

    public String getMoodleToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(MOODLE_TOKEN, null);
    }
}
