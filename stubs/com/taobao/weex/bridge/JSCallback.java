package com.taobao.weex.bridge;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Stand-in for the weex script callback that the uni-app runtime still hands to older modules;
 * one callback object serves both kinds.
 */
public interface JSCallback extends UniJSCallback {
}
