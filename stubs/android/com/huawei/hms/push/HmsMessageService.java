/*
 * Stand-in for Huawei's HmsMessageService (Huawei's push SDK can't be had here). A Service, so the app's
 * hms.HMSMessageService is one too. A message reaches the app's service as the real host delivers it: through
 * onMessageReceived(RemoteMessage). A host (a test) calls that on the running service with
 * new RemoteMessage(jsonData, ...).
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public HmsMessageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message delivered to this app instance. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the push service gives this app instance a new token. */
    public void onNewToken(String token) {
    }
}
