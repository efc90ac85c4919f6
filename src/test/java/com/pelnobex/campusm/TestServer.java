package com.pelnobex.campusm;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the stand-in server once per Robolectric sandbox, on a free port, and points the test's
 * app (its settings' server addresses) at it.
 */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer start() throws Exception {
        if (server == null) {
            server = new StubServer(0).start();
        }
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        String old = app.defaults.getProperty("serverUrl");
        for (String key : app.defaults.stringPropertyNames()) {
            app.defaults.setProperty(key, app.defaults.getProperty(key).replace(old, server.url()));
        }
        return server;
    }
}
