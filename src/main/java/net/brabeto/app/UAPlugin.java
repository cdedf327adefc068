/*
 * Reports a user agent string to the script side as {code, userAgent} on success or {code,
 * message} on failure, and logs the result either way.
 */
package net.brabeto.app;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class UAPlugin extends UniModule {
    private static final String TAG = "UAPlugin";

    /**
     * 获取系统属性 http.agent 作为 UserAgent
     * @param callback 调用回调，返回JSON格式: {code, userAgent, message}
     */
    @UniJSMethod(uiThread = true)
    public void getUserAgent(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
            if (context == null) {
                result.put("code", -1);
                result.put("message", "Context is null");
                callback.invoke(result);
                return;
            }
            Context applicationContext = context.getApplicationContext();
            WebView tempWebView = new WebView(applicationContext);
            // The value comes from the http.agent system property, not from the WebView's
            // settings, so it is the platform's default HTTP agent string; it can be null, and
            // userAgent is then empty in the reply.
            String userAgent =  System.getProperty("http.agent");
            tempWebView.destroy();
            result.put("code", 0);
            result.put("userAgent", userAgent);
        } catch (Exception e) {
            result.put("code", -2);
            result.put("message", e.getMessage());
        }
        Log.i(TAG, "获取UA："+result.toString());
        callback.invoke(result);
    }
}
