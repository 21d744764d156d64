package com.belvidex.FitnessFactory.library;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Counts the exercise/rest timer down, one second at a time, from the static seconds set by
 * the screen before startService. Each second it sends the local broadcast "time_info" whose
 * String extra "VALUE" is the remaining seconds; at the end it sends "VALUE" = "STOPPED" and
 * stops itself. Stopping the service (pause) keeps the remaining seconds for the next start.
 */
public class CountdownTimerService extends Service {

    private static final String ACTION_TIME_INFO = "time_info";
    private static final String EXTRA_VALUE = "VALUE";

    /** Set by the screen just before stopping a countdown to start another: stay silent. */
    public static boolean canceledOnStart = false;
    public static int seconds = 0;
    public static String nomeExercicio = "";
    public static String label = "";
    /** Which exercise the countdown belongs to; screens compare them with their own. */
    public static String tipoPlanoTreino = "";
    public static String idExercicio = "";

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (canceledOnStart) {
                return;
            }
            seconds--;
            if (seconds > 0) {
                send(String.valueOf(seconds));
                handler.postDelayed(this, 1000);
            } else {
                seconds = 0;
                send("STOPPED");
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        canceledOnStart = false;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void send(String value) {
        Intent intent = new Intent(ACTION_TIME_INFO);
        intent.putExtra(EXTRA_VALUE, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
