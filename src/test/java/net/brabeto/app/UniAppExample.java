/*
 * Runs each line of the call file through one UniApp with a browser installed and prints what it
 * caused. State carries over from line to line, and the instance's modules are destroyed at the
 * end.
 */
package net.brabeto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/**
 * The example: makes the calls of the file that -Dcalls names through the uni-app runtime
 * stand-in, one a line as {@code Module.method [arguments as JSON, callbacks left out]}, and
 * prints each answer, then any toast, started activity and requested permission.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppExample {

    @Test
    public void run() throws Exception {
        UniApp app = new UniApp();
        app.installBrowser();
        ShadowActivity activity = shadowOf(app.activity);
        // Toasts counted and the last request printed so far, so each line reports only what it
        // added.
        int toasts = 0;
        PermissionsRequest requested = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Example: Module.method [1] splits into Module.method and [1]; a line with no space
            // calls with [].
            String[] parts = line.split(" ", 2);
            // A name without a dot has no name[1]; the exception this raises inside the try is
            // printed like any other failure.
            String[] name = parts[0].split("\\.", 2);
            try {
                // Expected 0: the call waits only until it has ended and answers have stopped for
                // 200 ms.
                for (UniApp.Answer answer : app.call(name[0], name[1], parts.length > 1 ? parts[1] : "[]", 0)) {
                    System.out.println(parts[0] + " #" + answer.callback + " -> " + JSON.toJSONString(answer.data));
                }
            } catch (Exception e) {
                System.out.println(parts[0] + " !! " + e);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started = activity.getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started);
            }
            // Compared by identity, as each new request gives the shadow a new object.
            if (activity.getLastRequestedPermission() != requested) {
                requested = activity.getLastRequestedPermission();
                System.out.println("  requested: " + Arrays.toString(requested.requestedPermissions)
                        + " code " + requested.requestCode);
            }
        }
        app.instance.destroy();
    }
}
