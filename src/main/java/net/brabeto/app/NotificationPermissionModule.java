/*
 * Asks for the notification-posting permission and reports a boolean through the callback: true
 * when the permission is already held or the device runs below Android 13, false otherwise. A null
 * callback is tolerated on every path.
 */
package net.brabeto.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class NotificationPermissionModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void requestPermission(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); earlier versions
        // allow notifications without any request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                // 已经有权限
                if (callback != null) callback.invoke(true);
            } else {
                // requestPermissions needs an Activity to show the system dialog, so a context of
                // any other type gets false without a request being made.
                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions(
                            (Activity) context,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            10010
                    );
                    // 注意：真正的回调需要在 Activity 的 onRequestPermissionsResult 中处理
                    // 这里简化，直接返回 false
                    if (callback != null) callback.invoke(false);
                } else {
                    if (callback != null) callback.invoke(false);
                }
            }
        } else {
            // 低版本无需权限
            if (callback != null) callback.invoke(true);
        }
    }
}
