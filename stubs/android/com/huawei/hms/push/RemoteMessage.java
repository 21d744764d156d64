/*
 * Stand-in for Huawei's push RemoteMessage (Huawei's push SDK can't be had here): one message delivered to
 * HmsMessageService.onMessageReceived. Its data is the JSON text of the message's pairs. A host builds one with
 * that JSON text and, when it matters, a message id.
 */
package com.huawei.hms.push;

public class RemoteMessage {

    private final String data;
    private final String messageId;

    public RemoteMessage(String data) {
        this(data, null);
    }

    public RemoteMessage(String data, String messageId) {
        this.data = data;
        this.messageId = messageId;
    }

    /** The message's pairs as a JSON object text. */
    public String getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }
}
