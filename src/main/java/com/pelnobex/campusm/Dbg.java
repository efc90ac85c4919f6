/*
 * Static wrappers over android.util.Log, one per level from verbose to error, and one error form
 * that also logs a Throwable. Each passes the message through String.valueOf, so a null message is
 * logged as the text "null".
 */
package com.pelnobex.campusm;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public final class Dbg {

    private Dbg() {
    }

    public static String getMethodTag(String className, String method) {
        // Builds a tag from class and method, for example getMethodTag("Login", "onClick") gives
        // "Login: onClick".
        return className + ": " + method;
    }

    public static void v(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
