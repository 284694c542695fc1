package com.ykbjson.lib.nginxserver.nginx;

import android.content.Context;

/**
 * Stand-in for the NginxServer library (an nginx server bundled for Android, served by no registry).
 * It runs no nginx: it only lets the module's calls go through.
 */
public class NginxHelper {
    public static void installNginxServer(Context context) {
    }

    public static void startNginxServer() {
    }

    public static void stopNginxServer() {
    }
}
