// Stand-in for Firebase's RemoteMessage: a data message, which the sender's part builds with the
// constructor.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;

    public RemoteMessage(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    /** A data message carries no notification part. */
    public Object getNotification() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }
}
