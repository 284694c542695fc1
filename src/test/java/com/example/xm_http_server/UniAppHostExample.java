/*
 * Acts out a uni-app host and page driving the module by hand. It points the shadowed SD card at
 * the -Dsdcard folder, asks for the storage root, and starts the server on the optional -Droot. It
 * then turns each path in -Durls into a served address and downloads that address, printing every
 * callback result, the status and the byte count. The one-slot queue that the page callback fills
 * makes each step wait for the answer to the module call before it.
 */
package com.example.xm_http_server;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: does the uni-app host's part, as the README says.
 * mvn -q test -Dtest=UniAppHostExample -Dsdcard=DIR -Durls=PATH1,PATH2,... [-Droot=DIR2]
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    /**
     * Capacity one: each result must be taken before the module answers again, because add on a
     * full queue throws IllegalStateException.
     */
    private final BlockingQueue<JSONObject> results = new ArrayBlockingQueue<>(1);
    private final UniJSCallback page = data -> {
        System.out.println(data);
        // The cast means any callback data that is not a JSONObject ends the run with
        // ClassCastException.
        results.add((JSONObject) data);
    };

    @Test
    public void run() throws Exception {
        // the device: its SD card folder, and Wi-Fi address 127.0.0.1; the uni-app runtime, calling as a page would
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard", "sdcard")).toAbsolutePath());
        htppServerUniModule module = htppServerUniModuleTest.hostModule();
        module.getExternalStorageDirectory(page);
        // Waits with no timeout for the storage-root answer; its value is only printed.
        results.take();
        String root = System.getProperty("root", "");
        JSONObject options = new JSONObject();
        // An unset or empty -Droot gives false, so the module serves its default root; -Droot=/x
        // gives true with /x.
        options.put("isCustomRoot", !root.isEmpty());
        options.put("HttpServerRootDirectory", root);
        module.initHttpServer(options, page);
        // Waits at most 10 seconds for the start result, then goes on whether or not one came.
        results.poll(10, TimeUnit.SECONDS);
        // Without -Durls the property is empty and split gives one empty string, so the module is
        // still asked once, with an empty url.
        for (String url : System.getProperty("urls", "").split(",")) {
            JSONObject request = new JSONObject();
            request.put("url", url);
            module.tryTransformLocalMediaAddressToLocalHttpServerAddress(request, page);
            String served = results.take().getString("HttpServerFilePath");
            // the page's media player
            if (served.startsWith("http://127.0.0.1")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(served).openConnection();
                int status = connection.getResponseCode();
                long bytes = 0;
                // Statuses of 400 and up read the error stream, because getInputStream throws for
                // them; the body is counted one byte per read.
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    while (in.read() >= 0) {
                        bytes++;
                    }
                }
                System.out.println("GET " + served + " -> " + status + ", " + bytes + " bytes");
            }
        }
        // Stops the server so that port 9578 is free for the next run.
        module.destroyHttpServer();
    }
}
