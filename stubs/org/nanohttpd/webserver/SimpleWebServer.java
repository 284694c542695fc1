package org.nanohttpd.webserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the static start and stop that httpServerManager calls; the serving itself is
 * nanohttpd-webserver's fi.iki.elonen.SimpleWebServer.
 */
public class SimpleWebServer {
    private static fi.iki.elonen.SimpleWebServer server;

    /** Takes --host, --port and --dir, starts serving that folder and returns at once. */
    public static synchronized void startServer(String[] args) {
        String host = null;
        int port = 8080;
        File dir = new File(".");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--host".equals(args[i])) {
                host = args[i + 1];
            } else if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--dir".equals(args[i])) {
                dir = new File(args[i + 1]);
            }
        }
        stopServer();
        server = new fi.iki.elonen.SimpleWebServer(host, port, dir, true);
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
