/*
 * Posts one notification that reports how many messages are unread and opens the login activity
 * when tapped, on a channel of its own with lights and vibration off and badges on.
 * FcmMessageService calls it after its own notification when the payload's badge value is above 1.
 * The notification id is always 1, so each call replaces the previous badge notification instead
 * of adding another.
 */
package com.belvidex.FitnessFactory.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymLoginActivity;

public class FcmBadgeService {

    /**
     * The caller must pass a non-null number, since it is unboxed for the text and for setNumber.
     */
    public static void showBadge(Context context, Integer number) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, VirtualGymLoginActivity.class);
        // Every badge notification sends the same messageToRead value, so the extra never points
        // at one particular message.
        notificationIntent.putExtra("messageToRead","-1");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This channel id differs from the message channel in FcmMessageService, so the user can
        // change its settings separately.
        String NOTIFICATION_CHANNEL_ID = "my_channel_02";
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // change its importance, so running this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = "Notificações Clube 2";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Notificações " + "Clube 2");
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            // A pattern turns vibration on, so it is set before vibration is turned off.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Bitmap bmLargeImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_gym);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        notification.setAutoCancel(true);
        notification.setSmallIcon(R.drawable.ic_gcm_small);
        notification.setLargeIcon(bmLargeImage);
        // The text shows one more than the badge count: for a payload badge of 5 the caller passes
        // 4, the text reads 5 unread and setNumber gets 4.
        notification.setContentText("Tem um total de "+(number+1)+" mensagens por ler.");
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and only
        // refreshes its extras.
        notification.setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        notification.setNumber(number);
        notificationManager.notify(1, notification.build());
    }

}
