/*
 * Drives the GooglePayModule plug-in through UniApp and checks the JSON each script call answers
 * with. Every test first runs init, which must answer code 3 and leave connection state 0. Later
 * calls then either fail in the module's own argument checks or come back with the disconnected
 * result.
 */
package com.jallavel.snplugin.googlepay5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import net.brabeto.app.UniApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The billing service is absent here, so the real library answers as on a device without it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayModuleTest {
    /**
     * Text expected from every call that reaches the billing client while it is disconnected.
     */
    private static final String DISCONNECTED = "Service connection is disconnected.";
    private UniApp app;

    @Before
    public void setUp() throws Exception {
        app = new UniApp();
    }

    /**
     * Waits for at least one answer and returns the first one's data; a call that never answers
     * runs into UniApp's five-second limit and then fails on get(0).
     */
    private JSONObject call(String method, String args) throws Exception {
        return (JSONObject) app.call("GooglePayModule", method, args, 1).get(0).data;
    }

    private static void assertAnswer(int code, String msg, JSONObject res) {
        assertEquals(res.toJSONString(), code, res.getIntValue("code"));
        // Some answers carry their text under msg and others under state, so msg is read when
        // present; the whole answer is the failure message.
        assertEquals(res.toJSONString(), msg, res.containsKey("msg") ? res.getString("msg") : res.getString("state"));
    }

    private void init() throws Exception {
        assertAnswer(3, "Billing service unavailable on device.", call("init", "[{\"autoReconnect\": true}]"));
        assertEquals(0, call("getConnectionState", "[]").getIntValue("state"));
    }

    @Test
    public void initAnswersThroughItsCallback() throws Exception {
        // Before init there is no client, and getConnectionState answers -1 with this text instead
        // of a state.
        assertAnswer(-1, "not init", call("getConnectionState", "[]"));
        init();
    }

    @Test
    public void initAfterEndConnectionOrDestroyBuildsANewClient() throws Exception {
        init();
        app.call("GooglePayModule", "endConnection", "[]", 0);
        // endConnection and destroy both leave state 3, and the init after each must answer as the
        // first one did.
        assertEquals(3, call("getConnectionState", "[]").getIntValue("state"));
        init();
        app.instance.destroy();
        assertEquals(3, call("getConnectionState", "[]").getIntValue("state"));
        init();
    }

    @Test
    public void querySkuAnswersWithTheType() throws Exception {
        init();
        for (String type : new String[]{"inapp", "subs"}) {
            JSONObject res = call("querySku", "[{\"" + type + "\": [\"coins_100\"]}]");
            assertAnswer(-1, DISCONNECTED, res);
            // Even the failed query must name back the type it was given, here inapp and then
            // subs.
            assertEquals(type, res.getString("type"));
        }
    }

    @Test
    public void payNeedsAQueriedProduct() throws Exception {
        init();
        for (String method : new String[]{"pay", "payAll"}) {
            // Both purchase calls first require productId (-100) and then that an earlier querySku
            // found it (-1), which cannot happen here since querySku only fails.
            assertAnswer(-100, "params [productId] is required.", call(method, "[{}]"));
            assertAnswer(-1, "productId not found,please querySku.", call(method, "[{\"productId\": \"coins_100\"}]"));
        }
    }

    @Test
    public void acknowledgeTakesOnlyPurchasedPurchases() throws Exception {
        init();
        String purchase = "{\"original\": {\"productId\": \"coins_100\", \"purchaseToken\": \"token-1\", \"purchaseState\": %d, \"acknowledged\": false}, \"signature\": \"sig\"}";
        assertAnswer(-1, DISCONNECTED, call("acknowledge", "[" + String.format(purchase, 0) + "]"));
        // State 0 gets past the module's check and reaches the disconnected client; state 4 is
        // refused before that, with a message naming state 2.
        assertAnswer(-1, "[purchaseState] is 2, not 1.", call("acknowledge", "[" + String.format(purchase, 4) + "]"));
    }

    @Test
    public void theOtherCallsAnswerWithTheLibrarysResult() throws Exception {
        init();
        assertAnswer(-1, DISCONNECTED, call("consume", "[{\"purchaseToken\": \"token-1\"}]"));
        // queryPurchases answers code 0 itself and nests the library's failure under
        // billingResult.
        JSONObject purchases = call("queryPurchases", "[{\"skuType\": \"inapp\"}]");
        assertEquals(0, purchases.getIntValue("code"));
        assertAnswer(-1, DISCONNECTED, purchases.getJSONObject("billingResult"));
        assertEquals(-1, call("getBillingConfig", "[]").getIntValue("code"));
        assertAnswer(-1, DISCONNECTED, call("isFeatureSupported", "[]"));
        assertAnswer(-1, DISCONNECTED, call("isExternalOfferAvailableAsync", "[]"));
        assertAnswer(-1, DISCONNECTED, call("createExternalOfferReportingDetailsAsync", "[]"));
        assertAnswer(-1, DISCONNECTED, call("showExternalOfferInformationDialog", "[]"));
        // Without the service the library sends showInAppMessages no answer.
        assertEquals(0, app.call("GooglePayModule", "showInAppMessages", "[{}]", 0).size());
    }
}
