/*
 * Static helpers for checking for a connected active network, adding text children to dom4j
 * request documents, and reading a whole stream as UTF-8 text.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.dom4j.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Network state and the small helpers the XML service calls share.
 */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Adds a child element with the given text; a null text gives an empty element. */
    public static Element createdom4jElementWithContent(Element parent, String name, String content) {
        Element child = parent.addElement(name);
        child.setText(content == null ? "" : content);
        return child;
    }

    public static String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The stream is closed here once it has been read to the end.
        in.close();
        // All bytes are decoded at once, so a multi-byte character split across two chunks still
        // comes out whole.
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
