/*
 * Checks the small modules through UniApp: device id, user agent, opening links and the
 * notification permission. Settings, toasts, started activities and permission requests are
 * Robolectric shadows, so each test sets or reads them directly.
 */
package net.brabeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private UniApp app;

    @Before
    public void setUp() throws Exception {
        app = new UniApp();
    }

    private String deviceId() throws Exception {
        // The id comes back under name in the first answer.
        return ((JSONObject) app.call("DeviceIdModule", "getDeviceId", "[]", 1).get(0).data).getString("name");
    }

    @Test
    public void deviceIdIsNameBasedOnAndroidIdAndKept() throws Exception {
        // The first id is the name-based UUID of the ANDROID_ID bytes; the later change must not
        // alter it, as the module keeps the id it made.
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        String id = deviceId();
        assertEquals(UUID.nameUUIDFromBytes("1234abcd".getBytes(StandardCharsets.UTF_8)).toString(), id);
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5678");
        assertEquals(id, deviceId());
    }

    @Test
    public void deviceIdIsRandomAndKeptForTheFixedOrMissingAndroidId() throws Exception {
        // For the fixed value and for a missing ANDROID_ID the id is a random version-4 UUID,
        // still kept across calls.
        for (String androidId : new String[]{"9774d56d682e549c", null}) {
            // Clearing the stored id makes the null case build its own id instead of reusing the
            // one from the first pass.
            app.activity.getSharedPreferences("uni_device_id", 0).edit().clear().commit();
            Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
            String id = deviceId();
            // UUID.fromString also fails the test if the answer is not UUID text.
            assertEquals(4, UUID.fromString(id).version());
            assertEquals(id, deviceId());
        }
    }

    @Test
    public void userAgentIsTheHttpAgentProperty() throws Exception {
        JSONObject res = (JSONObject) app.call("UAPlugin", "getUserAgent", "[]", 1).get(0).data;
        assertEquals(0, res.getIntValue("code"));
        // UniApp's constructor set http.agent, so the answer must equal that built string.
        assertEquals(System.getProperty("http.agent"), res.getString("userAgent"));
    }

    @Test
    public void openUrlToastsEachFaultAndStartsTheBrowser() throws Exception {
        // Each fault gives its own toast: no url, an ftp link, and no activity able to view the
        // link.
        app.call("OpenLinkModule", "openUrl", "[{}]", 0);
        assertEquals("缺少参数 url", ShadowToast.getTextOfLatestToast());
        app.call("OpenLinkModule", "openUrl", "[{\"url\": \"ftp://example.org/\"}]", 0);
        assertEquals("无效的链接地址", ShadowToast.getTextOfLatestToast());
        app.call("OpenLinkModule", "openUrl", "[{\"url\": \"https://example.org/\"}]", 0);
        assertEquals("未找到可打开的浏览器", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // With a browser registered for https VIEW intents, the same call starts it with the url
        // as data.
        app.installBrowser();
        app.call("OpenLinkModule", "openUrl", "[{\"url\": \"https://example.org/\"}]", 0);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/", started.getDataString());
        // Three toasts in all, so opening the link adds none.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void notificationPermissionIsRequestedUntilGranted() throws Exception {
        // Not yet granted: the call answers false and requests POST_NOTIFICATIONS with code 10010.
        assertEquals(false, app.call("NotificationPermissionModule", "requestPermission", "[]", 1).get(0).data);
        PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(10010, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, app.call("NotificationPermissionModule", "requestPermission", "[]", 1).get(0).data);
    }
}
