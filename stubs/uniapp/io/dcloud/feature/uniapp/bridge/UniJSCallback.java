// Stand-in for the uni-app host's SDK, which no registry serves: a page's JS callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
