/*
 * Receives the result of turning a local media path into a server URL.
 */
package com.example.xm_http_server;

public interface filePathCallback {
    void onSuccess(String newLocalFilePath);
    void onFail(String error);
}
