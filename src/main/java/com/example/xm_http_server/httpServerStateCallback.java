/*
 * Reports whether the local server started, with its IP address and root directory, or a failure
 * state and message.
 */
package com.example.xm_http_server;

public interface httpServerStateCallback {
    /**
     * onConnected
     *
     * @param localIpAddress       本地ip地址
     * @param localMediaRootPath   本机媒体文件上级目录，是http服务的根目录地址
     */
    void onConnected(String state, String message, String localIpAddress, String localMediaRootPath);

    /**
     * onDisconnected
     *
     * @param state       转态
     * @param textMessage 转态说明
     */
    void onDisconnected(String state, String textMessage);
}
