package com.pelnobex.campusm;

import java.net.BindException;

import stubserver.StubServer;

/** Starts the stand-in server once, on the port that campusm.serverUrl names. */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer start() throws Exception {
        if (server == null) {
            String url = System.getProperty("campusm.serverUrl", "http://localhost:8765");
            int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
            try {
                server = new StubServer(port).start();
            } catch (BindException alreadyRunning) {
                server = new StubServer(0);
            }
        }
        return server;
    }
}
