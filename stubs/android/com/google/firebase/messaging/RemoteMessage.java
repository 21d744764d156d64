/*
 * Stand-in for Firebase's RemoteMessage (Firebase Cloud Messaging can't be had here): one message delivered to
 * FirebaseMessagingService.onMessageReceived. Its data map is the one the app reads and changes in place.
 * A host builds one with its data (and, when it matters, the sender, the message id and a notification body).
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final String from;
    private final String messageId;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this(data, null, null, null);
    }

    /** notificationBody null means a data-only message (getNotification() returns null). */
    public RemoteMessage(Map<String, String> data, String from, String messageId, String notificationBody) {
        this.data = new HashMap<String, String>();
        if (data != null) {
            this.data.putAll(data);
        }
        this.from = from;
        this.messageId = messageId;
        this.notification = notificationBody != null ? new Notification(notificationBody) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
