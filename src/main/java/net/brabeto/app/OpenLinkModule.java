/*
 * Opens an http or https link in an external app chosen by the system. Every failure is reported
 * as a short toast rather than through a callback, so the script side gets no result back.
 */
package net.brabeto.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class OpenLinkModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void openUrl(JSONObject options) {
        if (options == null || !options.containsKey("url")) {
            showToast("缺少参数 url");
            return;
        }

        String url = options.getString("url");
        if (TextUtils.isEmpty(url) || !isValidUrl(url)) {
            showToast("无效的链接地址");
            return;
        }

        Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (context == null) {
            showToast("当前应用上下文无效");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK allows startActivity from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // resolveActivity returns null when no installed component handles the intent, and that
        // case gets the same message as ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast("未找到可打开的浏览器");
            } catch (Exception e) {
                showToast("打开链接失败: " + e.getMessage());
            }
        } else {
            showToast("未找到可打开的浏览器");
        }
    }

    private boolean isValidUrl(String url) {
        if (url == null) return false;
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private void showToast(String msg) {
        // With no instance or no context, the message is dropped without any output.
        Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
