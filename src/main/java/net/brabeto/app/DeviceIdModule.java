/*
 * Returns a stable device identifier to the script side. The first call derives one and stores it
 * in private SharedPreferences, and every later call reads the stored value back, so the result no
 * longer depends on ANDROID_ID once saved. The callback always gets code 0 and the identifier
 * under name.
 */
package net.brabeto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceIdModule extends UniModule {

    private static final String PREF_NAME = "uni_device_id";
    private static final String KEY_DEVICE_ID = "device_id";

    @UniJSMethod(uiThread = false)
    public void getDeviceId(JSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // A stored value wins outright; clearing app data removes it, and the next call derives an
        // identifier again.
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);

        if (deviceId == null) {
            // 优先使用 ANDROID_ID
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            if (androidId != null && !androidId.equals("9774d56d682e549c")) {
                // nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID always maps to
                // the same string, while a null or the excluded value goes to a random UUID
                // instead.
                deviceId = UUID.nameUUIDFromBytes(
                        androidId.getBytes(StandardCharsets.UTF_8)
                ).toString();
            } else {
                // 极端情况兜底
                deviceId = UUID.randomUUID().toString();
            }

            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }

        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("name", deviceId);
        callback.invoke(res);
    }
}
