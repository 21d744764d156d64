/*
 * Stand-in for Firebase's FirebaseMessagingService (Firebase Cloud Messaging can't be had here). A Service, so
 * the app's fcm.FcmMessageService is one too. A message reaches the app's service as the real host delivers it:
 * through onMessageReceived(RemoteMessage). A host (a test) calls that on the running service with
 * new RemoteMessage(data, ...).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message delivered to this app instance. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
