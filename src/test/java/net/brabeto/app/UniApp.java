package net.brabeto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.Robolectric;

/**
 * The app's side of the uni-app runtime stand-in, for tests and the example: an Activity with
 * the runtime's instance on it, the device's http.agent, and script calls that wait for their
 * answers.
 */
public class UniApp {
    /** One answer and the callback parameter it came through, 1 for the first. */
    public static final class Answer {
        public final int callback;
        public final Object data;

        Answer(int callback, Object data) {
            this.callback = callback;
            this.data = data;
        }
    }

    public final Activity activity;
    public final UniSDKInstance instance;

    /**
     * The property is set before the Activity and instance exist, so anything reading http.agent
     * during setup sees it; each new UniApp overwrites it.
     */
    public UniApp() throws Exception {
        // Android's runtime sets this at start from the build's values.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + " Build/" + Build.ID + ")");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity);
    }

    /** Adds a browser that handles http and https VIEW intents. */
    public void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The activity must be known to the package manager before a filter can be attached to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Calls module.method with a JSON array of its arguments and two callbacks, then runs the main
     * looper, its delayed posts included, until the call has ended, at least expected answers have
     * come and no more came for a short while; five seconds at most. What the call threw is thrown.
     */
    public List<Answer> call(String module, String method, String args, int expected) throws Exception {
        // Thread-safe list, as modules run with uiThread false answer from their own thread while
        // this one reads the count.
        List<Answer> answers = new CopyOnWriteArrayList<>();
        // Starts at the call's start, so the quiet-period check also ends calls that never answer.
        AtomicLong last = new AtomicLong(System.nanoTime());
        JSCallback[] callbacks = new JSCallback[2];
        for (int i = 0; i < callbacks.length; i++) {
            int k = i + 1;
            callbacks[i] = new JSCallback() {
                @Override
                public void invoke(Object data) {
                    // Both kinds of answer are recorded alike, so a callback may answer any number
                    // of times.
                    invokeAndKeepAlive(data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    answers.add(new Answer(k, data));
                    last.set(System.nanoTime());
                }
            };
        }
        FutureTask<Object> task = instance.callModuleMethod(module, method, JSON.parseArray(args), callbacks);
        long start = System.nanoTime();
        while (System.nanoTime() - start < 5_000_000_000L) {
            // idleFor moves the paused looper's clock on by 100 ms and runs what falls due, so
            // delayed posts run too; the sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Example: with expected 1 and an answer at 150 ms, the loop ends at the first check
            // more than 200 ms of real time after that answer.
            if (task.isDone() && answers.size() >= expected && System.nanoTime() - last.get() > 200_000_000L) {
                break;
            }
            Thread.sleep(10);
        }
        try {
            // With zero wait, a task still running after five seconds throws TimeoutException.
            task.get(0, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The method runs by reflection inside a FutureTask, so its exception comes as
            // InvocationTargetException inside ExecutionException; both layers are peeled.
            Throwable thrown = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            // A thrown Error is not rethrown as itself; the ExecutionException is thrown instead.
            throw thrown instanceof Exception ? (Exception) thrown : e;
        }
        return answers;
    }
}
