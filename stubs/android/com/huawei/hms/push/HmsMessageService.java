/*
 * Stand-in for Huawei's HmsMessageService (Huawei's push SDK can't be had here). A Service, so the app's
 * hms.HMSMessageService is one too. A message reaches the app's service as the real host delivers it: through
 * onMessageReceived(RemoteMessage). A host (a test) either calls that on the running service with
 * new RemoteMessage(jsonData, messageId), or starts the service with an Intent of action ACTION_MESSAGING_EVENT
 * carrying the JSON text in extra EXTRA_DATA (and optionally EXTRA_MESSAGE_ID); onStartCommand turns it into a
 * RemoteMessage and calls onMessageReceived on the calling thread.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_MESSAGE_ID = "message_id";

    public HmsMessageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_DATA), intent.getStringExtra(EXTRA_MESSAGE_ID)));
        }
        return START_NOT_STICKY;
    }

    /** Called for each message delivered to this app instance. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the push service gives this app instance a new token. */
    public void onNewToken(String token) {
    }
}
