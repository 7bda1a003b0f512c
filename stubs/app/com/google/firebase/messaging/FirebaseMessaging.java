// Stand-in for Firebase Cloud Messaging's client, which no registry serves: it keeps the topics it was given.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only recorded here. Unlike FCM, no subscription reaches a server.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
