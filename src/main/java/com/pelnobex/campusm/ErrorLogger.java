package com.pelnobex.campusm;

import android.util.Log;

/**
 * The app's error logging: the place the error was raised, then the error.
 */
public final class ErrorLogger {

    private static final String TAG = "campusM";

    private ErrorLogger() {
    }

    public static void logError(Throwable error, String where) {
        Log.e(TAG, where, error);
    }
}
