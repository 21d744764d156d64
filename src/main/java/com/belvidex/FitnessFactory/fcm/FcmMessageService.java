/*
 * Handles incoming FCM data messages. It decodes Title and Message in place, then either logs the
 * user out (Type -1 with logout 1) or posts a notification whose text and tap target depend on
 * Type and on optional keys. A logout that arrives while no activity is started is stored in the
 * instance fields and replayed by onMoveToForeground when the process lifecycle next reports
 * ON_START. The static inForeground flag is kept up to date by the lifecycle callbacks that
 * onCreate registers. Type 0 notifications also get an action button and maximum priority. A badge
 * value above 1 also triggers FcmBadgeService.
 */
package com.belvidex.FitnessFactory.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymMainLoginActivity;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serviço de receção das mensagens FCM.
 */

public class FcmMessageService extends FirebaseMessagingService implements LifecycleObserver {

    //Contexto global da aplicacao na memoria do device
    private static Context appContext;
    /**
     * Written by the lifecycle callbacks and read in onMessageReceived to choose between logging
     * out at once and deferring it.
     */
    public static boolean inForeground = false; //variavel concorrente para testar se a aplicação está em foreground ou background

    // Cria o notification manager
    private NotificationManager mNotificationManager;
    /**
     * Set together with dataToReload when a logout arrives in the background. Both are cleared on
     * the next ON_START.
     */
    volatile boolean doOnMoveToForegroundOperation = false;
    volatile Map<String, String> dataToReload = null;

    /**
     * Função chamada ao criar a instancia de FcmMessageService
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Registers this service with the lifecycle of the whole process, so ON_START and ON_STOP
        // reflect the app as a whole rather than a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this); //para ouvir alterações de acitivade, background para fore ground ou reverse
    }

    /**
     * A deferred logout is replayed with isOut false, so the login screen gets no logoutMessage.
     * The fields are cleared afterwards so that a later start does not log out again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        if (doOnMoveToForegroundOperation && dataToReload != null) logout(dataToReload, false);
        doOnMoveToForegroundOperation = false;
        dataToReload = null;
        // the app moved to foreground
        inForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // the app moved to background
        inForeground = false;
    }

    /**
     * Clears the training-plan singleton and the stored password and title, then opens the login
     * screen in a fresh task. NEW_TASK is required because a Service is not an activity context,
     * and CLEAR_TASK drops the screens the user had open. When isOut is true, data must contain
     * Message. The literal string "null" selects the default text.
     */
    public void logout(Map<String, String> data, boolean isOut) {
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

        SharedPreferences remember = getSharedPreferences("com.virtualgym", 0);
        remember.edit().remove("password").apply();
        remember.edit().remove("mTitle").apply();
        ConstantsNew.firstTimeMenu = true;

        Intent loginIntent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isOut) {
            if (!data.get("Message").equals("null"))
                loginIntent.putExtra("logoutMessage", data.get("Message"));
            else
                loginIntent.putExtra("logoutMessage", "Outro dispositivo acedeu à sua conta");
        }

        startActivity(loginIntent);

    }

    /**
     * Função a ser chamada quando existe um onMessageReceived de uma mensagem FCM.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        // The notification part of the message is only logged. Everything below reads the data
        // payload.
        Log.d("FCM", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.d("FCM", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        String strUn;
        // The decoded Title and Message are written back into this same map, so every later read,
        // including the logout text, sees the decoded values.
        Map<String, String> data = remoteMessage.getData();
        if (data.containsKey("Title")) {
            strUn = data.get("Title");
            strUn = LayoutUtilities.decodeFromNonLossyAscii(strUn);
            data.put("Title", strUn);
        }
        if (data.containsKey("Message")) {
            strUn = data.get("Message");
            strUn = LayoutUtilities.decodeFromNonLossyAscii(strUn);
            data.put("Message", strUn);
        }


        if (data != null) {
            Set<String> keys = data.keySet();
            Iterator<String> iterator = keys.iterator();

            String key;
            // Logs every key and value of the payload.
            while (iterator.hasNext()) {
                key = iterator.next();
                Log.i("FCM", key + ": " + data.get(key));
            }

            Log.i("FCM", "Message ID: " + remoteMessage.getMessageId());

            //Atividade em foreground
            try {
                // A logout push has Type -1 and logout 1. If logout is missing or not numeric, the
                // exception is caught and the message is handled as an ordinary notification. A
                // message whose Type is missing or not numeric is dropped.
                if (Integer.parseInt(data.get("Type")) == -1 && Integer.parseInt(data.get("logout")) == 1) {
                    // Only tasks whose base activity is the navigation-drawer MainActivity are
                    // acted on. If none matches, nothing happens and the method still returns
                    // below. If several match, the logout runs once per match.
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
                    for (ActivityManager.RunningTaskInfo ti : taskInfo) {
                        if (ti.baseActivity.getClassName().contains(".navigationdrawer.MainActivity")) {
                            // The credentials are removed right away, so they are gone even when
                            // the logout itself is deferred.
                            SharedPreferences remember = getSharedPreferences("com.virtualgym", 0);
                            remember.edit().remove("password").apply();
                            remember.edit().remove("mTitle").apply();
                            ConstantsNew.firstTimeMenu = true;

                            // In the foreground the login screen opens immediately with the logout
                            // text. Otherwise the payload waits for the next ON_START.
                            if (inForeground) logout(data, true);
                            else {
                                dataToReload = data;
                                doOnMoveToForegroundOperation = true;
                            }
                        }
                    }
                    // Returns whether or not a matching task was found, so a logout push never
                    // shows a notification.
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    // An exception thrown inside the logout branch, for example by getRunningTasks
                    // or logout, also lands here. If Type still parses, the message continues as
                    // an ordinary notification. Integer.parseInt(null) throws
                    // NumberFormatException, so a missing Type ends here too.
                    Integer.parseInt(data.get("Type"));
                } catch (NumberFormatException typeError) {
                    return;
                }
            }
            // Keeps the low 28 bits of the millisecond clock, so the id is non-negative and
            // repeats only after 268435456 ms, about 74.6 hours. It serves as both the
            // notification id and the PendingIntent request code, so each message keeps its own
            // notification and tap target unless two arrive within the same millisecond.
            final Integer id = (int) (System.currentTimeMillis() & 0xfffffff);
            // Obtem uma instância do NotificationManager
            mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // This is the main message channel, with lights and vibration on. It is separate from
            // the badge channel.
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                String channelName = getString(R.string.notification_channel);
                // The channel name and description come from the same string resource.
                String channelDescription = getString(R.string.notification_channel);

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationChannel.setShowBadge(true);

                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            Bitmap bmLargeImage = BitmapFactory.decodeResource(getResources(), R.drawable.logo_gym);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(),NOTIFICATION_CHANNEL_ID);
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
            mBuilder.setLargeIcon(bmLargeImage);

            // Define A Intent
            Intent resultIntent;

            //Notificação de Type=1 sem questionário abre a Url
            if (Integer.parseInt(data.get("Type")) == 1 && !data.containsKey("fk_idTipoQuestionario")) {
                // For Type 1 without a questionnaire, a tap opens the payload's Url in whatever
                // app handles ACTION_VIEW, so Url must be present for Uri.parse.
                resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("Url")));
                mBuilder.setContentTitle(String.format(getString(R.string.fcm_1), " Fitness Factory Fitness to Enjoy"));
                mBuilder.setContentText(data.get("Message"))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(data.get("Message"))
                                .setBigContentTitle(data.get("Title"))
                                .setSummaryText(String.format(getString(R.string.fcm_2), data.get("Professor"))));

            }//Caso ao contrário
            else {
                // This default text remains only for Type 2 and for types outside 1 to 10, such as
                // 0. The other branches below overwrite it.
                mBuilder.setContentText(String.format(getString(R.string.fcm_3), data.get("Professor")));

                // Type 1 arrives here only with fk_idTipoQuestionario present, because Type 1
                // without it took the Url branch above.
                if (Integer.parseInt(data.get("Type")) == 1) {
                    mBuilder.setContentTitle(String.format(getString(R.string.fcm_1), " Fitness Factory Fitness to Enjoy"));
                    mBuilder.setContentText(data.get("Message"))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(data.get("Message"))
                                    .setBigContentTitle(data.get("Title"))
                                    .setSummaryText(String.format(getString(R.string.fcm_2), data.get("Professor"))));
                } else if (Integer.parseInt(data.get("Type")) == 2)
                    mBuilder.setContentTitle(getString(R.string.fcm_4)+"FitnessFactory");
                else if (Integer.parseInt(data.get("Type")) == 3) {
                    // Types 3 to 7 show the same title and professor-based text. They differ only
                    // in the tap target chosen below.
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
                } else if (Integer.parseInt(data.get("Type")) == 4) {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
                } else if (Integer.parseInt(data.get("Type")) == 5) {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
                } else if (Integer.parseInt(data.get("Type")) == 6) {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
                } else if (Integer.parseInt(data.get("Type")) == 7) {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
                } else if (Integer.parseInt(data.get("Type")) == 8) {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(getString(R.string.fcm_8));
                } else if (Integer.parseInt(data.get("Type")) == 9) {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(getString(R.string.fcm_9));
                } else if (Integer.parseInt(data.get("Type")) == 10) {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(getString(R.string.fcm_10));
                } else
                    mBuilder.setContentTitle(String.format(getString(R.string.fcm_6), "FitnessFactory"));

                // Types 8, 9 and 10 each open the login activity with the ids their screen needs.
                // These checks come first, so the later conditions never see these types.
                if(Integer.parseInt(data.get("Type")) == 8){
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent.putExtra("idResgatePremiosSocio", data.get("idResgatePremiosSocio"));
                    resultIntent.putExtra("fk_idTipoLevantamento", data.get("fk_idTipoLevantamento"));

                } else if(Integer.parseInt(data.get("Type")) == 9){
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent.putExtra("idConteudosMedia", data.get("idConteudosMedia"));
                } else if(Integer.parseInt(data.get("Type")) == 10){
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent.putExtra("fk_idFuncionariosAtividadesGrupo", data.get("fk_idFuncionariosAtividadesGrupo"));
                    resultIntent.putExtra("data_atividade", data.get("data_atividade"));
                    resultIntent.putExtra("Message", data.get("messageTextInside"));
                } else if (!data.containsKey("IdFuncionariosMensagens") && Integer.parseInt(data.get("Type")) != 6 && Integer.parseInt(data.get("Type")) != 7 && Integer.parseInt(data.get("Type")) != 8 && Integer.parseInt(data.get("Type")) != 9 && Integer.parseInt(data.get("Type")) != 10 && !data.containsKey("fk_idTipoQuestionario")) {
                    // Reached when there is no message id, no questionnaire and Type is outside 6
                    // to 10, for example Type 2 or 0 without IdFuncionariosMensagens. The message
                    // text is sent directly as extras.
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent.putExtra("Title", data.get("Title"));
                    resultIntent.putExtra("From", data.get("Professor"));
                    resultIntent.putExtra("Mensagem", data.get("Message"));
                } else if ((Integer.parseInt(data.get("Type")) == 6)) {
                    // For Type 6 the task id and date are sent, for appointments.
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent.putExtra("messageToReadAppointments", data.get("idTarefa"));
                    resultIntent.putExtra("data_tarefa", data.get("data_tarefa"));
                } else if (Integer.parseInt(data.get("Type")) == 7) {

                    // For Type 7 only the dialog text is sent.
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);

                    resultIntent.putExtra("messageDialogNotificacao",data.get("messageDialogNotificacao"));


                } else if(data.containsKey("fk_idTipoQuestionario")){
                    // Reached when fk_idTipoQuestionario is present and Type is not 6 to 10, for
                    // example a Type 1 survey. The intent carries the fk_idQuestionarios value.
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent.putExtra("fk_idQuestionarios", data.get("fk_idQuestionarios"));
                } else {
                    // Left over: a message id is present, so the screen is told which message to
                    // open.
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent.putExtra("messageToRead", data.get("IdFuncionariosMensagens"));
                }

                // Applies to every branch except the Url one and replaces any style set above.
                // Title, text and professor summary are therefore shown in full when the
                // notification is expanded.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(data.get("Message"))
                        .setBigContentTitle(data.get("Title"))
                        .setSummaryText(String.format(getString(R.string.fcm_2), data.get("Professor"))));
            }
            Intent resultIntentApp2 = null;
            // For Type 0, a failed task lookup keeps this resultIntent, together with these flags,
            // as the tap target.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // For any Type other than 0, a tap simply opens resultIntent. The request code id
            // gives each notification its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes
            // extras only when an id repeats.
            if (Integer.parseInt(data.get("Type")) != 0) {
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                id,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.setContentIntent(resultPendingIntent);


            } else {

                //Atividade em foreground
                try {

                    // For Type 0 the target depends on the screen at the top of the app's task.
                    // Login, registration and menu screens lead to VirtualGymMainLoginActivity,
                    // and any other screen leads to MainActivity. The tap intent carries
                    // messageToReadType0 "1" with the message fields. The action-button intent
                    // carries only "2".
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Since API 21, getRunningTasks returns only the caller's own tasks, so the
                    // top entry is this app's current task. Any failure is caught, and
                    // resultIntentApp2 then falls back to the login screen.
                    List taskInfo = am.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo currentAct = (ActivityManager.RunningTaskInfo) taskInfo.get(0);
                    String currActivityStr = currentAct.topActivity.getClassName();

                    // caso a atividade atual do top do stack seja alguma destas no utilziador vai ao MainLogin e nao ao MainActivity
                    if (currActivityStr.contains("VirtualGymRegistActivity") || currActivityStr.contains("VirtualGymForgotPasswordActivity") || currActivityStr.contains("VirtualGymInsertEmail")
                            || currActivityStr.contains("VirtualGymLoginActivity") || currActivityStr.contains("VirtualGymMainLoginActivity") || currActivityStr.contains("Launcher") || currActivityStr.contains("VirtualGymMenu")) {

                        resultIntentApp2 = new Intent(this, VirtualGymMainLoginActivity.class);
                        resultIntentApp2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);


                        resultIntent.putExtra("messageToReadType0", "1");
                        resultIntent.putExtra("profNot", data.get("Professor"));
                        resultIntent.putExtra("messageNot", data.get("Message"));
                        resultIntent.putExtra("titleNot", data.get("Title"));

                        resultIntentApp2.putExtra("messageToReadType0", "2");
                    } else {
                        //Caso haja na acvitidade do topo do stack algum ecra para o qual possa navegar será direto o MainActibity
                        resultIntentApp2 = new Intent(this, MainActivity.class);
                        resultIntentApp2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        resultIntent = new Intent(this, MainActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);


                        resultIntent.putExtra("messageToReadType0", "1");
                        resultIntent.putExtra("profNot", data.get("Professor"));
                        resultIntent.putExtra("messageNot", data.get("Message"));
                        resultIntent.putExtra("titleNot", data.get("Title"));

                        resultIntentApp2.putExtra("messageToReadType0", "2");
                    }
                } catch (Exception ex) {
                    // This fallback opens the login activity from the button. resultIntent keeps
                    // the intent and flags chosen earlier by the Type branches.
                    resultIntentApp2 = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntentApp2.putExtra("messageToReadType0", "2");
                }

                // The fixed request code 1 means that all Type 0 action buttons with the same
                // target activity share one PendingIntent, and each new notification updates it
                // rather than creating another.
                PendingIntent resultPendingIntentApp2 =
                        PendingIntent.getActivity(
                                this,
                                1,
                                resultIntentApp2,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.addAction(
                        R.drawable.icon_not_fechar,
                        getString(R.string.fcm_7),
                        resultPendingIntentApp2);

                // Maximum priority affects devices below API 26. From API 26 the channel's
                // importance applies instead.
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request
                // code and matching intent before creating a new one. Because id changes with
                // every message, this normally matches nothing.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                id,
                                resultIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );

                mBuilder.setContentIntent(resultPendingIntent);
            }


            // Builds the notification and issues it.
            mNotificationManager.notify(id, mBuilder.build());

            // For example, a badge of "5" passes 4 to showBadge, while a badge of "1" gives 0 and
            // no badge notification. A non-numeric badge throws here, after the main notification
            // has already been posted.
            if (data.containsKey("badge")
                    && (Integer.parseInt(data.get("badge")) - 1) > 0) {
                FcmBadgeService.showBadge(getApplicationContext(), Integer.parseInt(data.get("badge")) - 1);
            }

        }
    }
}
