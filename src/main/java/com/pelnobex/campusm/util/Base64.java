package com.pelnobex.campusm.util;

/**
 * Base64 encoding for the services' Basic authorization header.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }
}
