/*
 * Exposes Google Play Billing to uni-app JavaScript: each @UniJSMethod takes a JSON params object
 * and a callback, and answers with a JSON object whose code is either the billing response code or
 * a local code (-1, -100). init must run first, because every other method uses the one
 * BillingClient it builds. querySku caches product details that pay and payAll look up by
 * productId. A launched purchase stores its callback in payCallback, which the purchases listener
 * answers once and then clears. The purchase entries sent back carry original and signature, which
 * acknowledge turns back into a Purchase.
 */
package com.jallavel.snplugin.googlepay5;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GooglePayModule extends UniDestroyableModule {

    private BillingClient billingClient;
    private QueryProductDetailsResult queryResult;
    /**
     * Starts empty, so pay before any querySku takes the not-found path instead of failing. Each
     * successful querySku replaces it with the library's list.
     */
    private List<ProductDetails> productDetailsList = new ArrayList<>();
    /**
     * Set only when launchBillingFlow returns OK and cleared once the listener answers, so each
     * launch gets at most one result. A second launch before that replaces the stored callback.
     */
    private UniJSCallback payCallback;
    //提供购买成功，或者回调购买异常和用户取消购买的回调
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Success needs both OK and a non-null list; an OK with null purchases falls to the
            // else branch and reports code 0 with the debug message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                handlePurchase(purchases);
            } else {
                if (payCallback != null) {

                    payCallback.invoke(new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("msg", billingResult.getDebugMessage());
                    }});
                }
            }
            // Cleared on every path, even when nothing was waiting, so a purchase update that no
            // launch from this module is waiting for is answered to no one.
            payCallback = null;
        }

        // Answers code 0 and adds data only for a non-empty list. Each entry keeps the raw JSON
        // string, that JSON parsed into an object, the signature and the quantity. acknowledge
        // later reads the original and signature keys.
        private void handlePurchase(List<Purchase> purchases) {
            if (payCallback != null) {
                payCallback.invoke(new JSONObject() {{
                    put("code", 0);
                    put("msg", "success");
                    if (purchases != null && purchases.size() > 0) {
                        put("data", new JSONArray() {{
                            for (Purchase p : purchases) {
                                add(new JSONObject() {{
                                    put("originalJson", p.getOriginalJson());
                                    put("original", JSON.parseObject(p.getOriginalJson()));
                                    put("signature", p.getSignature());
                                    put("quantity", p.getQuantity());
                                }});
                            }
                        }});
                    }
                }});
            }
        }
    };
    /**
     * Events reach this callback through invokeAndKeepAlive, so one JS callback receives every
     * setup and disconnect event, not just the first.
     */
    private UniJSCallback initCallback;
    /**
     * Bound to the main looper, so a scheduled reconnect runs on the main thread whatever thread
     * reported the disconnect.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isAutoReconnect;
    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Reports each setup result with the library's code and debug message. init assigns
            // initCallback before startConnection, so it is in place when this runs.
            initCallback.invokeAndKeepAlive(new JSONObject() {{
                put("code", billingResult.getResponseCode());
                put("msg", billingResult.getDebugMessage());
            }});
        }

        @Override
        public void onBillingServiceDisconnected() {
            initCallback.invokeAndKeepAlive(new JSONObject() {{
                put("code", -1);
                put("msg", "Service connection is disconnected, please reconnect.");
            }});
            // With autoReconnect, each disconnect schedules one reconnect 500 ms later through the
            // same listener, so later events still reach initCallback.
            if (isAutoReconnect) {
                mHandler.postDelayed(() -> GooglePayModule.this.reconnect(), 500);
            }
        }
    };

    @UniJSMethod
    public void init(JSONObject params, UniJSCallback cb) {
        // getBooleanValue gives false for a missing key, so auto reconnect, like every builder
        // option below, is off unless the key is true.
        isAutoReconnect = params.getBooleanValue("autoReconnect");
        BillingClient.Builder builder = BillingClient.newBuilder(mUniSDKInstance.getContext())
                .setListener(purchasesUpdatedListener);
        // Pending purchases are always enabled for both one-time products and prepaid plans; no
        // params key turns them off.
        builder.enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .enablePrepaidPlans()
                        .build());
        // 服务自动重连
        if (params.getBooleanValue("enableAutoServiceReconnection")) {
            builder.enableAutoServiceReconnection();
        }
        if (params.getBooleanValue("enableExternalOffer")) {
            builder.enableExternalOffer();
        }
        if (params.getBooleanValue("enableAlternativeBillingOnly")) {
            builder.enableAlternativeBillingOnly();
        }

        // The client is built once, and again after it was closed. Later init calls update the
        // callback and the autoReconnect flag, but their builder options and listener are dropped
        // while the kept client is open.
        if (billingClient == null
                || billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
            billingClient = builder.build();
        }
        // Assigned before startConnection so the setup result goes to this call's callback; an
        // earlier init's callback stops receiving events.
        initCallback = cb;
        billingClient.startConnection(billingClientStateListener);
    }

    @UniJSMethod
    public void reconnect() {
        // Reuses the client and listener from init and needs init to have run, since billingClient
        // is null until then.
        billingClient.startConnection(billingClientStateListener);
    }

    @UniJSMethod
    public void getConnectionState(UniJSCallback cb) {
        if (billingClient != null) {
            cb.invoke(new JSONObject() {{
                put("code", 0);
                // state is the library's connection state value; code -1 with not init means no
                // client has been built yet.
                put("state", billingClient.getConnectionState());
            }});
        } else {
            cb.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    @UniJSMethod
    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @UniJSMethod
    public void isFeatureSupported(UniJSCallback cb) {
        if (billingClient != null) {
            // Only the PRODUCT_DETAILS feature is checked, and its debug message is returned under
            // state rather than msg.
            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
            cb.invoke(new JSONObject() {{
                put("code", billingResult.getResponseCode());
                put("state", billingResult.getDebugMessage());
            }});
        } else {
            cb.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    @UniJSMethod
    public void isExternalOfferAvailableAsync(UniJSCallback cb) {
        if (billingClient != null) {
            // Answers later from the library's listener, again with the debug message under state.
            billingClient.isExternalOfferAvailableAsync(billingResult -> cb.invoke(new JSONObject() {{
                put("code", billingResult.getResponseCode());
                put("state", billingResult.getDebugMessage());
            }}));
        } else {
            cb.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    @UniJSMethod
    public void createExternalOfferReportingDetailsAsync(UniJSCallback cb) {
        if (billingClient != null) {
            billingClient.createExternalOfferReportingDetailsAsync(((billingResult, externalOfferReportingDetails) -> {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", billingResult.getResponseCode());
                jsonObject.put("state", billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Read only on OK, so any other code returns just code and state, without a
                    // token.
                    jsonObject.put("externalTransactionToken", externalOfferReportingDetails.getExternalTransactionToken());
                }
                cb.invoke(jsonObject);
            }));
        } else {
            cb.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    @UniJSMethod
    public void showExternalOfferInformationDialog(UniJSCallback cb, UniJSCallback jsCallBack) {
        if (billingClient != null) {
            Activity mActivity = (Activity) mUniSDKInstance.getContext();
            // cb gets the immediate result of showing the dialog and jsCallBack gets the dialog's
            // outcome later, so the JS side can receive two answers. The SDK context must be an
            // Activity for the cast to succeed.
            BillingResult billingResult = billingClient.showExternalOfferInformationDialog(mActivity, dialogResult -> jsCallBack.invoke(new JSONObject() {{
                put("code", dialogResult.getResponseCode());
                put("state", dialogResult.getDebugMessage());
            }}));
            cb.invoke(new JSONObject() {{
                put("code", billingResult.getResponseCode());
                put("state", billingResult.getDebugMessage());
            }});
        } else {
            cb.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    @UniJSMethod
    public void querySku(JSONObject params, UniJSCallback cb) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        String type = "";
        // INAPP is checked first: params with both keys query only in-app products, and params
        // with neither send an empty product list with type left as the empty string. The keys are
        // the library's product type strings.
        if (params.containsKey(BillingClient.ProductType.INAPP)) {
            type = BillingClient.ProductType.INAPP;
            JSONArray arr = params.getJSONArray(BillingClient.ProductType.INAPP);
            for (int i = 0; i < arr.size(); i++) {
                String productId = arr.getString(i);
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            }
        } else if (params.containsKey(BillingClient.ProductType.SUBS)) {
            type = BillingClient.ProductType.SUBS;
            JSONArray arr = params.getJSONArray(BillingClient.ProductType.SUBS);
            for (int i = 0; i < arr.size(); i++) {
                String productId = arr.getString(i);
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
            }
        }
        // Copied into an effectively final local so the lambda below can read it.
        String finalType = type;
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                (billingResult, productDetailsResult) -> cb.invoke(new JSONObject() {{
                    put("code", billingResult.getResponseCode());
                    put("type", finalType);
                    put("msg", billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The cache is replaced only on OK, so a failed query leaves the previous
                        // products available to pay.
                        queryResult = productDetailsResult;
                        productDetailsList = productDetailsResult.getProductDetailsList();
                        put("list", parseList(productDetailsList));
                    }
                }})
        );
    }

    /**
     * 购买操作
     * params 支付参数
     */
    @UniJSMethod
    public void pay(JSONObject params, UniJSCallback cb) {
        // Cast to Activity because launchBillingFlow needs one.
        Activity mActivity = (Activity) mUniSDKInstance.getContext();
        String offerToken = params.getString("offerToken");
        //productID是购买Google中心配置的商品id
        String productId = params.getString("productId");
        if (TextUtils.isEmpty(productId)) {
            cb.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "params [productId] is required.");
            }});
            return;
        }
        // Searches the list from the last successful querySku by exact productId; the first match
        // wins.
        ProductDetails productDetails = null;
        for (ProductDetails item : productDetailsList) {
            if (item.getProductId().equals(productId)) {
                productDetails = item;
                break;
            }
        }
        if (productDetails == null) {
            cb.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "productId not found,please querySku.");
            }});
            return;
        }
        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(newFlowParams(offerToken, productDetails));
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);
            String externalTransactionId = params.getString("externalTransactionId");
            String oldPurchaseToken = params.getString("oldPurchaseToken");
            // replacementMode stays 0 when absent, but it is applied only when the key exists, so
            // this default never reaches the builder.
            int replacementMode = 0;
            if (params.containsKey("replacementMode")) {
                replacementMode = params.getIntValue("replacementMode");
            }
            // Subscription update params are added only with a non-empty oldPurchaseToken; without
            // it, prorationMode, externalTransactionId and replacementMode are ignored.
            if (!TextUtils.isEmpty(oldPurchaseToken)) {
                BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                subscriptionUpdateParams.setOldPurchaseToken(oldPurchaseToken);
                if (params.containsKey("prorationMode")) {
                    subscriptionUpdateParams.setSubscriptionReplacementMode(params.getIntValue("prorationMode"));
                }
                if (!TextUtils.isEmpty(externalTransactionId)) {
                    subscriptionUpdateParams.setOriginalExternalTransactionId(externalTransactionId);
                }
                // replacementMode, when given, wins over any prorationMode set above.
                if (params.containsKey("replacementMode")) {
                    subscriptionUpdateParams.setSubscriptionReplacementMode(replacementMode);
                }
                flowParams.setSubscriptionUpdateParams(subscriptionUpdateParams.build());
            }

            // Account and profile ids are passed only when non-empty, and isOfferPersonalized only
            // when its key is present; otherwise the builder keeps its defaults.
            String accountId = params.getString("accountId");
            String profileId = params.getString("profileId");
            if (!TextUtils.isEmpty(accountId)) {
                flowParams.setObfuscatedAccountId(accountId);
            }
            if (!TextUtils.isEmpty(profileId)) {
                flowParams.setObfuscatedProfileId(profileId);
            }
            if (params.containsKey("isOfferPersonalized")) {
                flowParams.setIsOfferPersonalized(params.getBooleanValue("isOfferPersonalized"));
            }

            // OK here only means the flow launched. The purchase outcome arrives later through
            // purchasesUpdatedListener, which then answers the stored cb.
            BillingResult billingResult = billingClient.launchBillingFlow(mActivity, flowParams.build());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                payCallback = cb;
            } else {
                cb.invoke(new JSONObject() {{
                    put("code", billingResult.getResponseCode());
                    put("msg", billingResult.getDebugMessage());
                }});
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building or launching is reported with code -100 and the
            // exception message.
            cb.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", e.getMessage());
            }});
        }
    }

    /**
     * 购买操作
     * params 支付参数
     */
    @UniJSMethod
    public void payAll(JSONObject params, UniJSCallback cb) {
        // Takes the same steps as pay: productId lookup in the cache, optional subscription
        // update, launch, and the same callback handling and codes.
        Activity mActivity = (Activity) mUniSDKInstance.getContext();
        String offerToken = params.getString("offerToken");
        //productID是购买Google中心配置的商品id
        String productId = params.getString("productId");
        if (TextUtils.isEmpty(productId)) {
            cb.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "params [productId] is required.");
            }});
            return;
        }
        ProductDetails productDetails = null;
        for (ProductDetails item : productDetailsList) {
            if (item.getProductId().equals(productId)) {
                productDetails = item;
                break;
            }
        }
        if (productDetails == null) {
            cb.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "productId not found,please querySku.");
            }});
            return;
        }
        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(newFlowParams(offerToken, productDetails));
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);
            String externalTransactionId = params.getString("externalTransactionId");
            String oldPurchaseToken = params.getString("oldPurchaseToken");
            int replacementMode = 0;
            if (params.containsKey("replacementMode")) {
                replacementMode = params.getIntValue("replacementMode");
            }
            if (!TextUtils.isEmpty(oldPurchaseToken)) {
                BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                subscriptionUpdateParams.setOldPurchaseToken(oldPurchaseToken);
                // With prorationMode 2 and replacementMode 5 both present, the builder receives 2
                // and then 5, so 5 is sent; with only prorationMode 2, 2 is sent.
                if (params.containsKey("prorationMode")) {
                    subscriptionUpdateParams.setSubscriptionReplacementMode(params.getIntValue("prorationMode"));
                }
                if (!TextUtils.isEmpty(externalTransactionId)) {
                    subscriptionUpdateParams.setOriginalExternalTransactionId(externalTransactionId);
                }
                if (params.containsKey("replacementMode")) {
                    subscriptionUpdateParams.setSubscriptionReplacementMode(replacementMode);
                }
                flowParams.setSubscriptionUpdateParams(subscriptionUpdateParams.build());
            }

            String accountId = params.getString("accountId");
            String profileId = params.getString("profileId");
            if (!TextUtils.isEmpty(accountId)) {
                flowParams.setObfuscatedAccountId(accountId);
            }
            if (!TextUtils.isEmpty(profileId)) {
                flowParams.setObfuscatedProfileId(profileId);
            }
            if (params.containsKey("isOfferPersonalized")) {
                flowParams.setIsOfferPersonalized(params.getBooleanValue("isOfferPersonalized"));
            }

            BillingResult billingResult = billingClient.launchBillingFlow(mActivity, flowParams.build());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Stored only on a successful launch; a failed launch answers cb at once and
                // leaves any earlier stored callback in place.
                payCallback = cb;
            } else {
                cb.invoke(new JSONObject() {{
                    put("code", billingResult.getResponseCode());
                    put("msg", billingResult.getDebugMessage());
                }});
            }
        } catch (Exception e) {
            e.printStackTrace();
            cb.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", e.getMessage());
            }});
        }
    }

    /**
     * offerToken is set only when non-empty. productDetails is non-null from both callers, since
     * they return before reaching here when the product is not found.
     */
    private static BillingFlowParams.ProductDetailsParams newFlowParams(String offerToken, ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        if (!TextUtils.isEmpty(offerToken)) {
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }
        if (null != productDetails) {
            productDetailsParamsBuilder.setProductDetails(productDetails);
        }
        return productDetailsParamsBuilder.build();
    }

    /**
     * 消耗操作
     * params 补单参数
     */
    @UniJSMethod
    public void consume(JSONObject params, UniJSCallback cb) {
        // The token goes to the library as given; the callback reports only code and msg, not the
        // consumed token.
        String purchaseToken = params.getString("purchaseToken");
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) ->
                cb.invoke(new JSONObject() {{
                    put("code", billingResult.getResponseCode());
                    put("msg", billingResult.getDebugMessage());
                }})
        );
    }

    //acknowledge 确认购买
    @UniJSMethod
    public void acknowledge(JSONObject params, UniJSCallback cb) {
        try {
            // Rebuilds a Purchase from the original object and signature, as produced by the
            // purchase listener and queryPurchases. A malformed JSON string throws JSONException,
            // which is answered with code -100 and json error.
            Purchase purchase = new Purchase(params.getJSONObject("original").toJSONString(), params.getString("signature"));
            // Only purchases in the PURCHASED state are sent for acknowledgement; any other state
            // answers -1 with the actual state in msg.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            cb.invoke(new JSONObject() {
                                {
                                    put("code", billingResult.getResponseCode());
                                    put("msg", billingResult.getDebugMessage());
                                }
                            });
                        }
                    };
                    // The outcome comes back asynchronously through the listener above, carrying
                    // the library's code and debug message.
                    billingClient.acknowledgePurchase(acknowParams, listener);
                }
            } else {
                cb.invoke(new JSONObject() {{
                    put("code", -1);
                    put("msg", "[purchaseState] is " + purchase.getPurchaseState() + ", not 1.");
                }});
            }
        } catch (JSONException e) {
            e.printStackTrace();
            cb.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "json error");
            }});
        }
    }

    @UniJSMethod
    public void queryPurchases(JSONObject params, UniJSCallback cb) {
        // skuType is passed straight through as the product type, so it has to be one of the
        // library's product type strings.
        String skuType = params.getString("skuType");
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(skuType).build();
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                JSONObject result = new JSONObject();
                if (billingResult != null) {
                    // code 0 here only means a response arrived; the billing outcome is in the
                    // nested billingResult, and purchasesList is left out when there are no
                    // purchases.
                    result.put("code", 0);
                    result.put("billingResult", new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("msg", billingResult.getDebugMessage());
                    }});
                    if (purchases != null && !purchases.isEmpty()) {
                        result.put("purchasesList", new JSONArray() {{
                            for (Purchase p : purchases) {
                                add(new JSONObject() {{
                                    put("originalJson", p.getOriginalJson());
                                    put("original", JSON.parseObject(p.getOriginalJson()));
                                    put("signature", p.getSignature());
                                    put("quantity", p.getQuantity());
                                }});
                            }
                        }});
                    }
                } else {
                    result.put("code", -1);
                    result.put("msg", "暂无交易");
                }
                if (cb != null) {
                    cb.invoke(result);
                }
            }
        };

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    @UniJSMethod
    public void getBillingConfig(UniJSCallback cb) {
        // No options are set. The callback gets countryCode only on OK with a non-null config, and
        // code alone otherwise.
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params, (result, billingConfig) -> {
            JSONObject cbResult = new JSONObject();
            cbResult.put("code", result.getResponseCode());
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (billingConfig != null) {
                    cbResult.put("countryCode", billingConfig.getCountryCode());
                }
            }
            if (cb != null) {
                cb.invoke(cbResult);
            }
        });
    }

    @UniJSMethod
    public void showInAppMessages(JSONObject params, UniJSCallback cb) {
        // The category stays TRANSACTIONAL unless categoryId is given.
        int category = InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL;
        if (params.containsKey("categoryId")) {
            // Any given categoryId is passed to the builder unchanged.
            category = params.getIntValue("categoryId");
        }
        InAppMessageParams inAppMessageParams =
                InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(category)
                        .build();
        Activity mActivity = (Activity) mUniSDKInstance.getContext();
        billingClient.showInAppMessages(mActivity, inAppMessageParams, inAppMessageResult -> {
            JSONObject result = new JSONObject();
            result.put("code", inAppMessageResult.getResponseCode());
            // purchaseToken is added only when the library returns a non-empty one.
            if (!TextUtils.isEmpty(inAppMessageResult.getPurchaseToken())) {
                result.put("purchaseToken", inAppMessageResult.getPurchaseToken());
            }
            if (cb != null) {
                cb.invoke(result);
            }
        });
    }


    /**
     * Serializes each ProductDetails with fastjson and parses the text back, so JS receives plain
     * objects built from the getters fastjson reads, in list order.
     */
    private JSONArray parseList(final List<ProductDetails> list) {
        return new JSONArray() {{
            for (ProductDetails d : list) {
                add(JSON.parseObject(JSON.toJSONString(d)));
            }
        }};
    }

    @Override
    public void destroy() {
        // billingClient stays non-null after this, closed, so a later init builds a new one.
        productDetailsList.clear();
        endConnection();
    }

}
