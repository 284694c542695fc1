package com.example.xm_http_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nanohttpd.webserver.SimpleWebServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class htppServerUniModuleTest {
    /**
     * Holds up to four unread callback results; a fifth add throws IllegalStateException.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
    private htppServerUniModule module;
    private File sdcard;

    /** The host's part: the device's Wi-Fi address is 127.0.0.1, and the module gets the app's context. */
    static htppServerUniModule hostModule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // Both shadows must be set, because the tests expect the module to report this address as
        // localIpAddress.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        htppServerUniModule module = new htppServerUniModule();
        // Sets the instance directly, as the uni-app runtime would; UniAppHostExample reuses this
        // setup.
        module.mUniSDKInstance = new UniSDKInstance(context);
        return module;
    }

    @Before
    public void setUp() throws Exception {
        module = hostModule();
        // Robolectric's shadowed external storage folder, which the server serves when no custom
        // root is given.
        sdcard = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails partway; stopServer does nothing when no server is running,
        // so tests that already stopped it are unaffected.
        SimpleWebServer.stopServer();
    }

    private File write(String path) throws Exception {
        File file = new File(sdcard, path);
        file.getParentFile().mkdirs();
        // The content is the relative path itself, so a fetched body shows which file was served,
        // e.g. "sub/c.txt".
        Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private JSONObject start(boolean isCustomRoot, String root) throws Exception {
        JSONObject options = new JSONObject();
        options.put("isCustomRoot", isCustomRoot);
        options.put("HttpServerRootDirectory", root);
        module.initHttpServer(options, results::add);
        // Gives null if the module sends no result within 10 seconds.
        return (JSONObject) results.poll(10, TimeUnit.SECONDS);
    }

    private String transform(String url) throws Exception {
        JSONObject options = new JSONObject();
        options.put("url", url);
        module.tryTransformLocalMediaAddressToLocalHttpServerAddress(options, results::add);
        JSONObject json = (JSONObject) results.poll(10, TimeUnit.SECONDS);
        assertEquals("success", json.get("state"));
        return json.getString("HttpServerFilePath");
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fails the test on any status other than 200 before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // body; an empty body would throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void startServesSdCardOrCustomRoot() throws Exception {
        write("a b.txt");
        write("sub/c.txt");
        // Empty options carry no isCustomRoot, so the module serves the SD card root.
        module.initHttpServer(new JSONObject(), results::add);
        JSONObject json = (JSONObject) results.poll(10, TimeUnit.SECONDS);
        assertEquals("success", json.get("state"));
        assertEquals("127.0.0.1", json.get("localIpAddress"));
        assertEquals(sdcard.getAbsolutePath(), json.get("localMediaRootPath"));
        // The space in the file name must be sent as %20.
        assertEquals("a b.txt", get("http://127.0.0.1:9578/a%20b.txt"));
        assertEquals("sub/c.txt", get("http://127.0.0.1:9578/sub/c.txt"));

        // Stops first so that the restart can bind the same port; with the root set to sub,
        // sub/c.txt is served at /c.txt.
        module.destroyHttpServer();
        String root = new File(sdcard, "sub").getAbsolutePath();
        assertEquals(root, start(true, root).get("localMediaRootPath"));
        assertEquals("sub/c.txt", get("http://127.0.0.1:9578/c.txt"));
    }

    @Test
    public void stopClosesPortAndSecondStopThrows() throws Exception {
        start(false, "");
        module.destroyHttpServer();
        // After destroy, nothing listens on the port, so the connection is refused.
        assertThrows(ConnectException.class, () -> get("http://127.0.0.1:9578/"));
        // A second destroy without a new start throws, so destroy may not be repeated.
        IllegalStateException e = assertThrows(IllegalStateException.class, module::destroyHttpServer);
        assertEquals("Must call init(Context context) at first", e.getMessage());
    }

    @Test
    public void getExternalStorageDirectoryGivesSdCardRoot() throws Exception {
        module.getExternalStorageDirectory(results::add);
        JSONObject json = (JSONObject) results.poll(10, TimeUnit.SECONDS);
        assertEquals(sdcard.getAbsolutePath(), json.get("localMediaRootPath"));
    }

    @Test
    public void transformTurnsSdCardPathIntoServedUrl() throws Exception {
        File file = write("my videos/my clip.mp4");
        start(false, "");
        String url = transform(file.getAbsolutePath());
        // The path is made relative to the SD card root, and each space is escaped, e.g. "my
        // videos/my clip.mp4" becomes my%20videos/my%20clip.mp4.
        assertEquals("http://127.0.0.1:9578/my%20videos/my%20clip.mp4", url);
        assertEquals("my videos/my clip.mp4", get(url));
        // A remote address and an empty string come back unchanged.
        assertEquals("http://example.com/a b.mp4", transform("http://example.com/a b.mp4"));
        assertEquals("", transform(""));
    }

    @Test
    public void transformUsesRunningServersCustomRootThenStopCloses() throws Exception {
        File file = write("media/d.mp4");
        // The root is the file's folder media, so transform must build the address against the
        // running server's custom root.
        start(true, file.getParent());
        assertEquals("media/d.mp4", get(transform(file.getAbsolutePath())));
        module.destroyHttpServer();
        assertThrows(ConnectException.class, () -> get("http://127.0.0.1:9578/"));
    }
}
