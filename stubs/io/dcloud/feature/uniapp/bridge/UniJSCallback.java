package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime (served by no registry): hands a result back to the calling page.
 */
public interface UniJSCallback {
    /**
     * Only invoke is declared here; the uni-app interface also has invokeAndKeepAlive.
     */
    void invoke(Object data);
}
