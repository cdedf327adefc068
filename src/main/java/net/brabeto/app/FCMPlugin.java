/*
 * Bridges Firebase Cloud Messaging to script calls: initialising the Firebase app, fetching the
 * registration token, and subscribing to or unsubscribing from lists of topics. Each reply carries
 * a code field: 0 on success, -1 for a failed token request or an empty topic list, and -2 when
 * the topic input cannot be parsed. The topic methods fire one request per entry, collect the
 * outcomes in a shared list and send one final callback once every entry is counted.
 * FirebaseMessaging.getInstance() needs the default Firebase app to exist, so it must be
 * initialised first, for example by initFirebase.
 */
package net.brabeto.app;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FCMPlugin extends UniModule {

    private static final String TAG = "FCMPlugin";

    /**
     * 初始化 Firebase
     */
    @UniJSMethod(uiThread = true)
    public void initFirebase() {
        Context context = mUniSDKInstance.getContext();
        // initializeApp builds its options from the google_* string resources and returns null
        // when they are missing; that result is dropped here, and nothing is sent back to the
        // script.
        FirebaseApp.initializeApp(context);
    }

    @UniJSMethod(uiThread = false)
    public void getToken(UniJSCallback callback) {

        // The result arrives later on the task's listener, so the callback fires after getToken
        // has already returned; a failed task yields code -1 and no token field.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {

                    JSONObject result = new JSONObject();

                    if (!task.isSuccessful()) {
                        result.put("code", -1);
                        result.put("msg", "获取 token 失败");
                        callback.invoke(result);
                        return;
                    }

                    String token = task.getResult();
                    result.put("code", 0);
                    result.put("token", token);
                    callback.invoke(result);
                });
    }

    /**
     * 订阅主题
     * @param topicsJson 主题列表，格式如 ["event1", "event2"]
     */
    @UniJSMethod(uiThread = false)
    public void subscribeTopic(String topicsJson, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        
        try {
            // 解析 JSON 数组
            JSONArray topics = JSON.parseArray(topicsJson);
            
            if (topics == null || topics.isEmpty()) {
                res.put("code", -1);
                res.put("msg", "主题列表为空");
                callback.invoke(res);
                return;
            }

            // 记录每个主题的结果
            final JSONArray results = new JSONArray();
            final int total = topics.size();
            // A one-element array lets the listeners share a count. Blank topics are counted
            // straight away; one that brings the count to total sends the final answer itself.
            final int[] completed = {0};

            // 订阅每个主题
            for (int i = 0; i < total; i++) {
                // getString turns non-string elements into text, so a number 5 becomes the topic
                // "5"; a JSON null stays null and is treated as blank below.
                String topic = topics.getString(i);
                if (topic == null || topic.isEmpty()) {
                    // 跳过空主题
                    JSONObject failItem = new JSONObject();
                    failItem.put("topic", topic);
                    failItem.put("success", false);
                    failItem.put("msg", "主题为空或无效");
                    results.add(failItem);
                    if (++completed[0] == total) {
                        callback.invoke(new JSONObject() {{ put("code", 0); put("msg", "订阅完成"); put("details", results); }});
                    }
                    continue;
                }

                // Each listener captures topic, results and completed. With input ["a", "", "b"],
                // total is 3: the blank entry counts 1 at once, and the two listeners bring the
                // count to 2 and then 3, the last one sending the answer.
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                        .addOnCompleteListener(task -> {
                            JSONObject topicRes = new JSONObject();
                            topicRes.put("topic", topic);

                            if (task.isSuccessful()) {
                                topicRes.put("success", true);
                                topicRes.put("msg", "订阅成功");
                            } else {
                                topicRes.put("success", false);
                                topicRes.put("msg", "订阅失败");
                            }
                            results.add(topicRes);

                            // Whichever count, a listener's or a blank topic's, reaches total sends
                            // the single final callback. details is in completion order, not input
                            // order.
                            completed[0]++;
                            
                            // 所有主题都处理完成后，返回结果
                            if (completed[0] == total) {
                                JSONObject finalRes = new JSONObject();
                                finalRes.put("code", 0);
                                finalRes.put("msg", "订阅完成");
                                finalRes.put("details", results);
                                callback.invoke(finalRes);
                            }
                        });
            }

        } catch (Exception e) {
            res.put("code", -2);
            res.put("msg", "解析失败：" + e.getMessage());
            callback.invoke(res);
        }
    }

    /**
     * 取消订阅多个 topic
     * @param topicsJson 主题列表，格式如 ["event1", "event2"]
     */
    @UniJSMethod(uiThread = false)
    public void unsubscribeTopics(String topicsJson, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        
        try {
            // 解析 JSON 数组
            JSONArray topics = JSON.parseArray(topicsJson);
            
            if (topics == null || topics.isEmpty()) {
                res.put("code", -1);
                res.put("msg", "取消订阅主题列表为空");
                callback.invoke(res);
                return;
            }

            // 记录每个主题的结果
            final JSONArray results = new JSONArray();
            final int total = topics.size();
            // A one-element array lets the lambdas below increment a shared count; blank entries
            // and finished requests both advance it, and whichever reaches total sends the single
            // final callback.
            final int[] completed = {0};

            // 取消订阅每个主题
            for (int i = 0; i < total; i++) {
                String topic = topics.getString(i);
                if (topic == null || topic.isEmpty()) {
                    // 跳过空主题
                    JSONObject failItem = new JSONObject();
                    failItem.put("topic", topic);
                    failItem.put("success", false);
                    failItem.put("msg", "主题为空或无效");
                    results.add(failItem);
                    if (++completed[0] == total) {
                        callback.invoke(new JSONObject() {{ put("code", 0); put("msg", "取消订阅完成"); put("details", results); }});
                    }
                    continue;
                }

                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                        .addOnCompleteListener(task -> {
                            JSONObject topicRes = new JSONObject();
                            topicRes.put("topic", topic);

                            if (task.isSuccessful()) {
                                topicRes.put("success", true);
                                topicRes.put("msg", "取消订阅成功");
                            } else {
                                topicRes.put("success", false);
                                topicRes.put("msg", "取消订阅失败");
                            }
                            // results fills in completion order, so details need not follow the
                            // order of topicsJson.
                            results.add(topicRes);

                            completed[0]++;
                            
                            // 所有主题都处理完成后，返回结果
                            if (completed[0] == total) {
                                JSONObject finalRes = new JSONObject();
                                finalRes.put("code", 0);
                                finalRes.put("msg", "取消订阅完成");
                                finalRes.put("details", results);
                                callback.invoke(finalRes);
                            }
                        });
            }

        } catch (Exception e) {
            res.put("code", -2);
            res.put("msg", "解析失败：" + e.getMessage());
            callback.invoke(res);
        }
    }
}
