package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's script callback. invoke answers once; invokeAndKeepAlive
 * leaves the callback usable for later answers.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
