/*
 * key() loads the AES key from the private preferences, or creates and stores one on first use.
 * encryptText and decryptText both get their key from key(), so text encrypted earlier can only be
 * decrypted while that stored key is unchanged. Any failure is logged and turned into a null
 * result rather than thrown.
 */
package com.pelnobex.campusm.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts small values kept in preferences: AES-256/GCM with a random key made on first use and
 * kept in the app's private preferences; the text is Base64(iv + ciphertext).
 */
public final class EncryptionHelper {
    private static final String PREFS = "cmCrypto";
    private static final String KEY = "k";
    private static final int IV_LENGTH = 12;

    private EncryptionHelper() {
    }

    /**
     * Synchronized so that two first-time callers cannot each create a different key. The first
     * caller's apply() updates the in-memory preferences at once, so the second caller finds the
     * stored key.
     */
    private static synchronized SecretKey key() throws Exception {
        SharedPreferences prefs = cmApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            // The stored key is Base64 without line breaks, matching how it is written below.
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        prefs.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
        return key;
    }

    /** The text encrypted, or null for null text or on failure. */
    public static String encryptText(String text) {
        if (text == null) return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random 12-byte IV is made on every call, so encrypting the same text twice
            // gives different outputs.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            // doFinal appends the 16-byte GCM tag, so "abc" (3 bytes) becomes 19 bytes, 31 with
            // the IV, and 44 Base64 characters.
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Dbg.e("EncryptionHelper", "encryptText failed", e);
            return null;
        }
    }

    /** The text of encryptText's output, or null when it cannot be read. */
    public static String decryptText(String encrypted) {
        if (encrypted == null) return null;
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes of the decoded input, as encryptText wrote it.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            // Altered input or a different key fails the tag check, and input shorter than 12
            // bytes fails here too. Both end up in the catch below and return null.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Dbg.e("EncryptionHelper", "decryptText failed", e);
            return null;
        }
    }
}
