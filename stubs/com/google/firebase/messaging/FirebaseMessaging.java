/*
 * Unlike the real library, which fetches its token from Firebase's servers and completes its tasks
 * later, this stub makes a random token locally and returns tasks that are already complete.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Cloud Messaging, whose service needs Google's servers and Play services.
 * Only the members that FCMPlugin calls: this install's registration token, made once at random,
 * and its topic set, both kept in the default app's SharedPreferences. Its tasks are the real
 * play-services-tasks ones.
 */
public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final String TOPICS_PREFIX = "/topics/";

    private final SharedPreferences store;

    private FirebaseMessaging(FirebaseApp app) {
        store = app.getApplicationContext()
                .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return updateTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return updateTopics(topic, false);
    }

    private Task<Void> updateTopics(String topic, boolean subscribe) {
        if (topic != null && topic.startsWith(TOPICS_PREFIX)) {
            topic = topic.substring(TOPICS_PREFIX.length());
        }
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        Set<String> topics = new HashSet<>(store.getStringSet("topics", new HashSet<>()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        store.edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }
}
