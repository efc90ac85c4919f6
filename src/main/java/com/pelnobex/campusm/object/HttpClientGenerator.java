package com.pelnobex.campusm.object;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the HTTP connections the app's server calls use.
 */
public final class HttpClientGenerator {

    private static final int TIMEOUT_MS = 30000;
    private static final int MAX_REDIRECTS = 5;

    private HttpClientGenerator() {
    }

    /** A connection for the URL and method; a POST can write a body. A bad URL throws UncheckedIOException. */
    public static HttpURLConnection getHttpURLConnection(String url, String method) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        if ("POST".equals(method) || "PUT".equals(method)) {
            connection.setDoOutput(true);
        }
        return connection;
    }

    /** Opens the response, following redirects, also from one protocol to the other. */
    public static InputStream openConnectionCheckRedirects(HttpURLConnection connection) throws IOException {
        HttpURLConnection current = connection;
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            current.setInstanceFollowRedirects(false);
            int status = current.getResponseCode();
            if (status < 300 || status > 399 || current.getHeaderField("Location") == null) {
                return status >= 400 && current.getErrorStream() != null ? current.getErrorStream() : current.getInputStream();
            }
            URL next = new URL(current.getURL(), current.getHeaderField("Location"));
            current.disconnect();
            current = getHttpURLConnection(next.toString(), "GET");
        }
        throw new IOException("Too many redirects: " + connection.getURL());
    }
}
