/*
 * Stand-in for Firebase's FirebaseMessagingService (Firebase Cloud Messaging can't be had here). A Service, so
 * the app's fcm.FcmMessageService is one too. A message reaches the app's service as the real host delivers it:
 * through onMessageReceived(RemoteMessage). A host (a test) either calls that on the running service with
 * new RemoteMessage(data, ...), or starts the service with an Intent of action ACTION_MESSAGING_EVENT whose extras
 * are the data pairs (plus optional "from", "google.message_id", "gcm.notification.body"); onStartCommand turns
 * it into a RemoteMessage and calls onMessageReceived on the calling thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(RemoteMessage.fromExtras(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    /** Called for each message delivered to this app instance. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
