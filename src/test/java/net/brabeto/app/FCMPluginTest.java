/*
 * Checks FCMPlugin through UniApp against the FirebaseMessaging stub, which keeps the token and
 * topics in SharedPreferences. initFirebase must come before the other calls, and topic answers
 * are compared through successes because their details arrive in completion order.
 */
package net.brabeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FCMPluginTest {
    private UniApp app;

    @Before
    public void setUp() throws Exception {
        // FirebaseApp keeps its instances in static state; without clearing, an app from an
        // earlier test would let getToken succeed before initFirebase.
        FirebaseApp.clearInstancesForTest();
        app = new UniApp();
    }

    private JSONObject call(String method, String topics) throws Exception {
        // The topic text is wrapped as the only argument, so the module gets it unparsed: the text
        // ["news"] arrives as one string holding ["news"], and malformed text reaches it as well.
        return (JSONObject) app.call("FCMPlugin", method, JSONArray.toJSONString(new Object[]{topics}), 1).get(0).data;
    }

    /** Each detail as topic=success, sorted, as details come in completion order. */
    private static String successes(JSONObject res) {
        // Example: details for news and /topics/sales, both succeeding, give "/topics/sales=true
        // news=true" in either order, as '/' sorts before letters.
        return res.getJSONArray("details").stream()
                .map(item -> ((JSONObject) item).getString("topic") + "=" + ((JSONObject) item).getBooleanValue("success"))
                .sorted().collect(Collectors.joining(" "));
    }

    @Test
    public void getTokenNeedsInitFirebaseAndKeepsTheToken() throws Exception {
        // The module's IllegalStateException reaches the test as itself because UniApp.call peels
        // off the reflection and task layers.
        assertThrows(IllegalStateException.class, () -> app.call("FCMPlugin", "getToken", "[]", 1));

        app.call("FCMPlugin", "initFirebase", "[]", 0);
        JSONObject first = (JSONObject) app.call("FCMPlugin", "getToken", "[]", 1).get(0).data;
        assertEquals(0, first.getIntValue("code"));
        assertFalse(first.getString("token").isEmpty());
        // Whole answers must match, so the stored token is handed back unchanged.
        assertEquals(first, app.call("FCMPlugin", "getToken", "[]", 1).get(0).data);
    }

    @Test
    public void subscribeTopicReportsEveryTopicOnce() throws Exception {
        app.call("FCMPlugin", "initFirebase", "[]", 0);
        JSONObject res = call("subscribeTopic", "[\"news\", \"/topics/sales\"]");
        assertEquals(0, res.getIntValue("code"));
        assertEquals("/topics/sales=true news=true", successes(res));

        res = call("subscribeTopic", "[\"\", \"bad topic\", \"news\"]");
        assertEquals(0, res.getIntValue("code"));
        // The empty name and the one with a space fail the stub's name pattern, yet the call's
        // code stays 0 and only those topics read false.
        assertEquals("=false bad topic=false news=true", successes(res));

        res = call("subscribeTopic", "[\"\", null]");
        assertEquals(0, res.getIntValue("code"));
        // A JSON null is still reported, its topic printing as null.
        assertEquals("=false null=false", successes(res));

        assertEquals(-1, call("subscribeTopic", "[]").getIntValue("code"));
        assertEquals(-2, call("subscribeTopic", "not json").getIntValue("code"));
    }

    @Test
    public void unsubscribeTopicsReportsEveryTopic() throws Exception {
        app.call("FCMPlugin", "initFirebase", "[]", 0);
        JSONObject res = call("unsubscribeTopics", "[\"news\", \"\"]");
        assertEquals(0, res.getIntValue("code"));
        assertEquals("取消订阅完成", res.getString("msg"));
        assertEquals("=false news=true", successes(res));

        res = call("unsubscribeTopics", "[null, \"\"]");
        assertEquals(0, res.getIntValue("code"));
        assertEquals("=false null=false", successes(res));
    }

    @Test
    public void googleServicesStringsResolveByNameAndById() throws Exception {
        // Every R.string field must be found again by name with the same id, and must hold text.
        for (Field field : R.string.class.getFields()) {
            int id = app.activity.getResources().getIdentifier(field.getName(), "string", app.activity.getPackageName());
            assertEquals(field.getName(), field.getInt(null), id);
            assertFalse(app.activity.getString(id).isEmpty());
        }
        // FirebaseApp reads its application id from the google_app_id resource, so the two must
        // agree.
        assertEquals(app.activity.getString(R.string.google_app_id), FirebaseApp.initializeApp(app.activity).getOptions().getApplicationId());
    }
}
