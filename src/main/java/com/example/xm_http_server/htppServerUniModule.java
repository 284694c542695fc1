/*
 * Exposes the local HTTP server to uni-app JavaScript as bridge methods that run off the UI thread
 * and answer through UniJSCallback with JSON objects. The single httpServerManager field is shared
 * state: initHttpServer replaces it, destroyHttpServer acts on it, and the path-conversion method
 * reuses it or creates an uninitialised one. Each reply carries a state field plus server details,
 * a converted path or a message.
 */
package com.example.xm_http_server;

import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class htppServerUniModule extends UniModule {
    public httpServerManager mhttpServerManager;

    @UniJSMethod(uiThread = false)
    public void initHttpServer(JSONObject options,UniJSCallback callback) {
        // One object serves both outcomes; whichever manager callback fires fills it and sends it
        // to JavaScript.
        JSONObject json = new JSONObject();
        // Each call builds a fresh manager, so destroyHttpServer only reaches the most recent one.
        mhttpServerManager = new httpServerManager();
        mhttpServerManager.initHttpServer(options, mUniSDKInstance.getContext(), new httpServerStateCallback() {
            @Override
            public void onConnected(String state, String message, String localIpAddress, String localMediaRootPath) {
                json.put("state", state);
                json.put("message", message);
                json.put("localIpAddress", localIpAddress);
                json.put("localMediaRootPath", localMediaRootPath);
                callback.invoke(json);
            }

            @Override
            public void onDisconnected(String state, String message) {
                json.put("state", state);
                json.put("message", message);
                callback.invoke(json);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void destroyHttpServer() {
        // Relies on initHttpServer having set the field first.
        mhttpServerManager.destroy();
    }

    @UniJSMethod(uiThread = false)
    public void getExternalStorageDirectory(UniJSCallback callback) {
        String localMediaRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        JSONObject json = new JSONObject();
        json.put("localMediaRootPath", localMediaRootPath);
        callback.invoke(json);
    }

    @UniJSMethod(uiThread = false)
    public void tryTransformLocalMediaAddressToLocalHttpServerAddress(JSONObject options, UniJSCallback callback) {
        String url = (String) options.get("url");
        JSONObject json = new JSONObject();
        // Without a prior initHttpServer the new manager keeps isCustomRoot false, so paths are
        // mapped against external storage.
        if (mhttpServerManager == null) {
            mhttpServerManager = new httpServerManager();
        }
        mhttpServerManager.tryTransformLocalMediaAddressToLocalHttpServerAddress(mUniSDKInstance.getContext(), url, new filePathCallback() {
            @Override
            public void onSuccess(String newLocalFilePath) {
                json.put("state", "success");
                json.put("HttpServerFilePath", newLocalFilePath);
                callback.invoke(json);
            }
            @Override
            public void onFail(String error) {
                json.put("state", "fail");
                // The key is kept as an empty string so both outcomes carry HttpServerFilePath.
                json.put("HttpServerFilePath", "");
                json.put("message", error);
                callback.invoke(json);
            }
        });
    }
}
