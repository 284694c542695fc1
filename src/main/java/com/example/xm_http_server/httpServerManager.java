/*
 * Serves a storage directory over Wi-Fi with a local web server and rewrites device file paths
 * into URLs on that server. initHttpServer must come first: it stores the context and callback,
 * installs and restarts Nginx, then starts SimpleWebServer on a background thread bound to the
 * Wi-Fi IPv4 address and port 9578, reporting through httpServerStateCallback. The chosen root is
 * kept in fields that URL rewriting reads later. destroy stops both servers and clears the
 * context.
 */
package com.example.xm_http_server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.ykbjson.lib.nginxserver.nginx.NginxHelper;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.nanohttpd.webserver.SimpleWebServer;

public class httpServerManager extends AppCompatActivity {
    private static final String TAG = "httpServerManager";

    private Context mContext;
    private httpServerStateCallback mhttpServerStateCallback;
    private filePathCallback mfilePathCallback;

    private static boolean isDebugMode = false;
    private static final String LOCAL_HTTP_SERVER_PORT = "9578";
    /**
     * Set from options in initLocalMediaServer; picks whether the served root and the prefix
     * stripped during rewriting come from HttpServerRootDirectory or external storage.
     */
    private Boolean isCustomRoot = false;
    private String HttpServerRootDirectory = "";

    private BroadcastReceiver mBroadcastReceiver;

    public void initHttpServer(JSONObject options,
                               Context context,
                               httpServerStateCallback httpServerStateCallback) {
        this.mContext = context;
        // Falls back to this instance when no context is given, so checkConfig passes.
        if (this.mContext == null) {
            this.mContext = this;
        }
        Log.d(TAG, "initHttpServer: "+ this.mContext);
        this.mhttpServerStateCallback = httpServerStateCallback;

        NginxHelper.installNginxServer(mContext);

        initLocalMediaServer(options);

        registerBroadcastReceiver();

    }

    private void initLocalMediaServer(JSONObject options) {
        // fastjson's getBooleanValue yields false for a missing key, so the default root is
        // external storage.
        isCustomRoot = options.getBooleanValue("isCustomRoot");
        HttpServerRootDirectory = (String) options.get("HttpServerRootDirectory");
        checkConfig();
        try {
            NginxHelper.stopNginxServer();
            NginxHelper.startNginxServer();
            PipedOutputStream tempOut = new PipedOutputStream();
            // Replaces standard input for the whole process with a pipe nothing writes to, so a
            // read of System.in waits instead of seeing end-of-stream.
            System.setIn(new PipedInputStream(tempOut));
            // Copied to locals so the thread keeps its references even if destroy later nulls the
            // fields.
            Context context = mContext;
            httpServerStateCallback callback = mhttpServerStateCallback;
            new Thread(() -> {
                // An empty string comes back when WifiManager has no connection info, leaving the
                // host blank.
                String localIpAddress = getLocalIpStr(context);
                String localVideoRootPath = isCustomRoot ? HttpServerRootDirectory : Environment.getExternalStorageDirectory().getAbsolutePath();
                //开启本地web服务
                SimpleWebServer.startServer(new String[]{"--host", localIpAddress, "--port", LOCAL_HTTP_SERVER_PORT, "--dir", localVideoRootPath});
                Log.d(TAG, "initLocalMediaServer: success,localIpAddress : " + localIpAddress + ",localVideoRootPath : " + localVideoRootPath);
                // onConnected fires only after startServer returns, with the same IP and root the
                // server was given.
                callback.onConnected("success","初始化本地http服务器成功, 本地Ip地址: "+ localIpAddress+" , 手机本地SD卡根路径: " + localVideoRootPath, localIpAddress, localVideoRootPath);
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "initLocalLinkService failure: ", e);
            // Reached on IOException, for example when connecting the pipe fails.
            mhttpServerStateCallback.onDisconnected("error","初始化本地链接服务失败");
        }
    }

    private void registerBroadcastReceiver() {
        checkConfig();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        checkConfig();
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    private void checkConfig() {
        if (mContext == null) {
            // mContext is set by initHttpServer and cleared by destroy, so this guards every later
            // use.
            throw new IllegalStateException("Must call init(Context context) at first");
        }
    }

    public void destroy() {
        checkConfig();
        // Stops the web server before Nginx, then drops callback and context so checkConfig
        // rejects calls until the next init.
        SimpleWebServer.stopServer();
        NginxHelper.stopNginxServer();
        this.mhttpServerStateCallback = null;
        this.mContext = null;
    }

    public static String getLocalIpStr(final Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        return intToIpAddress(wifiInfo.getIpAddress());
    }

    public static String intToIpAddress(final int value) {
        // The address arrives with its first octet in the low byte, so bytes are read low to high;
        // e.g. 0x0101A8C0 gives 192.168.1.1.
        return (value & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + (value >> 24 & 0xFF);
    }

    public static NetworkInfo getNetworkInfo(final Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 转换uniapp给丢进来的本地媒体文件地址，转换为既定规范的地址，然后返回给回调。
     */
    public void tryTransformLocalMediaAddressToLocalHttpServerAddress(Context context, String sourceUrl, filePathCallback filepathCallback) {
        Log.d(TAG, "tryTransformLocalMediaAddressToLocalHttpServerAddress: sourceUrl : " + sourceUrl);
        // Results are delivered synchronously through this callback before the method returns.
        this.mfilePathCallback = filepathCallback;
        //判断传进来的sourceUrl是否为空
        if (TextUtils.isEmpty(sourceUrl)) {
            // Null or empty input is handed back unchanged as a success, not a failure.
            this.mfilePathCallback.onSuccess(sourceUrl);
            return;
        }
        //判断是不是本地媒体链接
        if (!isLocalMediaAddress(sourceUrl)) {
            this.mfilePathCallback.onSuccess(sourceUrl);
            return;
        }
        //替换本地媒体文件路径为本地服务器链接路径
        String newSourceUrl;
        if (!this.isCustomRoot) {
            newSourceUrl = getLocalHttpServerAddress(context) + sourceUrl.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
        } else {
            newSourceUrl = getLocalHttpServerAddress(context) + sourceUrl.replace(this.HttpServerRootDirectory, "");
        }
        Log.d(TAG, "tryTransformLocalMediaAddressToLocalHttpServerAddress: ,newSourceUrl : " + newSourceUrl);

        try {
            //跳过 "http:"、"" 和 "ip:端口"，逐段编码路径
            String[] split = newSourceUrl.split("/", -1);
            for (int i = 3; i < split.length; i++) {
                // URLEncoder turns spaces into +, so they are rewritten as %20 for a path; a b.mp4
                // becomes a%20b.mp4.
                split[i] = URLEncoder.encode(split[i], "UTF-8").replaceAll("\\+", "%20");
            }
            String encodeNewSourceUrl = TextUtils.join("/", split);
            Log.d(TAG, "tryTransformLocalMediaAddressToLocalHttpServerAddress: encodeNewSourceUrl: " + encodeNewSourceUrl);
            this.mfilePathCallback.onSuccess(encodeNewSourceUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.mfilePathCallback.onFail(e.toString());
        }
    }

    /**
     * 判断一个链接是不是本地媒体链接
     */
    private static boolean isLocalMediaAddress(String url) {
        return (!TextUtils.isEmpty(url))
                && !url.startsWith("http://")
                && !url.startsWith("https://")
                && url.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static String getLocalHttpServerAddress(Context context) {
        // No trailing slash; rewritten paths supply their own leading slash.
        return "http://" + getLocalIpStr(context) + ":" + LOCAL_HTTP_SERVER_PORT;
    }


}
