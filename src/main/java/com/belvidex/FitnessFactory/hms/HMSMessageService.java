/*
 * Receives Huawei push messages and either performs a remote logout or posts a notification.
 * onMessageReceived flattens the JSON payload into a string map and decodes Title and Message. It
 * then branches on the integer Type field: the logout case returns early, and every other accepted
 * type builds a notification whose tap target and extras depend on Type. Process-wide ON_START and
 * ON_STOP callbacks keep inForeground current. When a logout arrives while the app is in the
 * background, it is parked in dataToReload and replayed by onMoveToForeground on the next
 * ON_START.
 */
package com.belvidex.FitnessFactory.hms;

import android.app.ActivityManager;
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
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymMainLoginActivity;
import com.belvidex.FitnessFactory.fcm.FcmBadgeService;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HMSMessageService  extends HmsMessageService implements LifecycleObserver {

    private static Context appContext;

    /**
     * Fetched from the system on each received message before it is used, so it is never read
     * while still unset.
     */
    private NotificationManager mNotificationManager;

    /**
     * These two fields hold a logout waiting to be replayed. They are written in the synchronized
     * block of onMessageReceived and read and cleared in the synchronized onMoveToForeground, so
     * the flag and its payload change together.
     */
    boolean doOnMoveToForegroundOperation = false;
    Map<String,String> dataToReload=  null;
    /**
     * Static, so it is shared by every instance of the service. It starts false, so a logout that
     * arrives before the first ON_START is deferred rather than run at once.
     */
    public static boolean inForeground=false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Observing the process lifecycle, not the service's, means ON_START and ON_STOP fire when
        // the whole app enters or leaves the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public synchronized void onMoveToForeground() {
        // The replay passes false, so the login screen opened this way receives no logoutMessage
        // extra.
        if(doOnMoveToForegroundOperation) {
            if(dataToReload!=null)
                logout(dataToReload,false);

        }

        // Both fields are reset whether or not a replay happened, so each stored logout is
        // replayed at most once.
        doOnMoveToForegroundOperation = false;
        dataToReload =null;

        inForeground = true;
        // Come to forerground operation
    }



    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        inForeground = false;
        // App on background operation
    }

    /**
     * Drops the training-plan singleton, removes the stored password and mTitle, resets the
     * first-time menu flag, and opens the login screen. When hasTakenFromBackground is true, the
     * login screen is told why through a logoutMessage extra.
     */
    public void logout(Map<String,String> data, boolean hasTakenFromBackground){
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();


        SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        prefs.edit().remove("password").apply();
        prefs.edit().remove("mTitle").apply();
        ConstantsNew.firstTimeMenu=true;

        Intent myIntent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        // NEW_TASK is required to start an activity from a service context. Combined with
        // CLEAR_TASK, it empties the existing task, so Back cannot return to logged-in screens.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        if(hasTakenFromBackground){
            // This compares against the four-letter text "null" sent in the payload, not against a
            // Java null. Only that text triggers the fixed Portuguese fallback message.
            if (!data.get("Message").equals("null"))
                myIntent.putExtra("logoutMessage", data.get("Message"));

            else
                myIntent.putExtra("logoutMessage", "Outro dispositivo acedeu à sua conta");
        }
        startActivity(myIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d("TESTE2", "onMessageReceived");
        Log.d("TESTE2", "var -> " + message.getData());
        JSONObject jsonObj = null;
        try {
            // message.getData() is the payload as a JSON string. If it cannot be parsed,
            // processing ends silently and no notification is shown.
            jsonObj = new JSONObject(message.getData());
        } catch (JSONException e) {
            return;
        }
        // Each top-level key is copied into a plain string map. A key whose value getString
        // rejects is left out instead of aborting the whole message.
        Map<String, String> data = new HashMap<String, String>();
        Iterator<String> keysItr = jsonObj.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            String value = null;
            try {
                value = jsonObj.getString(key);
                data.put(key,value);
            } catch (JSONException e) {

            }


        }
        for (String key : data.keySet()) {
            Log.d("TESTE2", "key -> " + key);
            Log.d("TESTE2", "data -> " + data.get(key));

        }
        // Title and Message are decoded from escaped ASCII before they are logged or used anywhere
        // below, so every later get sees the readable text.
        if (data.containsKey("Title"))
            data.put("Title", LayoutUtilities.decodeFromNonLossyAscii(data.get("Title")));
        if (data.containsKey("Message"))
            data.put("Message", LayoutUtilities.decodeFromNonLossyAscii(data.get("Message")));


        for (String key : data.keySet()) {

            Log.i("FCM", key + ": " + data.get(key));
        }
        Log.i("FCM", "Message ID: " + message.getMessageId());

        // Remote logout: only applies when the main screen is among the running tasks
        try {
            // Type -1 with logout 1 means remote logout. If logout is missing or not an
            // integer, the exception is caught and the message goes on to be shown as a
            // notification. A message whose Type is missing or not an integer is dropped.
            if (Integer.parseInt(data.get("Type")) == -1 && Integer.parseInt(data.get("logout"))==1 ) {

                ActivityManager mActivityManager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
                // The whole task list is scanned, and the logout only acts when some task's base
                // activity is the navigation drawer MainActivity.
                List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(Integer.MAX_VALUE);

                for (ActivityManager.RunningTaskInfo task: taskList){
                    if (task.baseActivity.getClassName().contains(".navigationdrawer.MainActivity")) {

                        // The credentials are removed at once even when the logout itself is
                        // deferred. A background app therefore cannot sign back in with the stored
                        // password before the replay.
                        SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
                        prefs.edit().remove("password").apply();
                        prefs.edit().remove("mTitle").apply();
                        ConstantsNew.firstTimeMenu=true;

                        // In the foreground, the login screen opens immediately with the logout
                        // reason. Otherwise the payload is parked for onMoveToForeground.
                        if(inForeground==true){
                            logout(data, true);
                            continue;
                        }
                        else{
                            //Vai fazer logout se voltar a abrir a app

                            synchronized (this) {
                                doOnMoveToForegroundOperation=true;
                                dataToReload = data;
                            }
                        }
                    }
                }

                // A logout message never produces a notification, whether or not a matching task
                // was found.
                return;
            }
        } catch (Exception e) {

            // Besides a Type or logout that fails to parse, any other failure in the logout block
            // ends up here as well, for example an error while reading the task list. The message
            // then falls through to the notification code if Type still parses.
            e.printStackTrace();
            try {
                Integer.parseInt(data.get("Type"));
            } catch (NumberFormatException typeError) {
                return;
            }
        }

            // The id keeps the low 28 bits of the clock, which gives a non-negative int of at most
            // 268435455. It is also the PendingIntent request code, so each notification keeps its
            // own tap intent. Two messages in the same millisecond share an id, and the second
            // notification replaces the first.
            Integer idNotification = (int) (System.currentTimeMillis() & 0xfffffff);
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);



        // Notification channels exist only from API 26 onward. Creating a channel with an existing
        // id on every message leaves the user's settings for that channel in place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            String name = getString(R.string.notification_channel);
            String description = getString(R.string.notification_channel);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This id must match the channel id passed to the builder below, or the notification
            // has no channel on API 26 and later.
            String mCHANNEL_ID = "my_channel_01";
            mChannel = new NotificationChannel(mCHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }


        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo_gym);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.getBaseContext(),"my_channel_01");
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
        mBuilder.setLargeIcon(icon);



        Intent resultIntent = null;
        // Type 1 without a questionnaire is the only case that opens a link. Tapping it views Url
        // outside the app rather than opening a screen.
        if (Integer.parseInt(data.get("Type")) == 1 && !data.containsKey("fk_idTipoQuestionario")) {
            resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("Url")));
            mBuilder.setContentTitle(String.format(getString(R.string.fcm_1), " Fitness Factory Fitness to Enjoy"));
            mBuilder.setContentText(data.get("Message")).setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(data.get("Message")).setBigContentTitle(data.get("Title"))
                    .setSummaryText(String.format(getString(R.string.fcm_2), data.get("Professor"))));



        } else {
            // This is the default collapsed text. Types 1 and 3 to 10 overwrite it below, while
            // type 2 and unknown types keep it.
            mBuilder.setContentText(String.format(getString(R.string.fcm_3), data.get("Professor")));
            if (Integer.parseInt(data.get("Type")) == 1) {
                mBuilder.setContentTitle(String.format(getString(R.string.fcm_1), " Fitness Factory Fitness to Enjoy"));
                mBuilder.setContentText(data.get("Message")).setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(data.get("Message")).setBigContentTitle(data.get("Title"))
                        .setSummaryText(String.format(getString(R.string.fcm_2), data.get("Professor"))));
            }
            else if (Integer.parseInt(data.get("Type")) == 2) {
                mBuilder.setContentTitle(getString(R.string.fcm_4) + "FitnessFactory");
            }
            else if (Integer.parseInt(data.get("Type")) == 3) {
                mBuilder.setContentTitle(data.get("Title"));
                mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
            }
            else if (Integer.parseInt(data.get("Type")) == 4) {
                mBuilder.setContentTitle(data.get("Title"));
                mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
            }
            else if (Integer.parseInt(data.get("Type")) == 5) {
                mBuilder.setContentTitle(data.get("Title"));
                mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
            }
            else if (Integer.parseInt(data.get("Type")) == 6) {
                mBuilder.setContentTitle(data.get("Title"));
                mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
            }
            else if (Integer.parseInt(data.get("Type")) == 7) {
                mBuilder.setContentTitle(data.get("Title"));
                mBuilder.setContentText(String.format(getString(R.string.fcm_5), data.get("Professor")));
            }
            else if (Integer.parseInt(data.get("Type")) == 8) {
                mBuilder.setContentTitle(data.get("Title"));
                mBuilder.setContentText(getString(R.string.fcm_8));
            }
            else if (Integer.parseInt(data.get("Type")) == 9) {
                mBuilder.setContentTitle(data.get("Title"));
                mBuilder.setContentText(getString(R.string.fcm_9));
            }
            else if (Integer.parseInt(data.get("Type")) == 10) {
                mBuilder.setContentTitle(data.get("Title"));
                mBuilder.setContentText(getString(R.string.fcm_10));
            }
            else
                mBuilder.setContentTitle(String.format(getString(R.string.fcm_6), "FitnessFactory"));

            // Every path through this branch starts with the login screen as the tap target. For
            // type 0, the intent is rebuilt further down according to which screen is on top.
            resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);

            // Messages with an id, types 6 to 10, or a questionnaire get extras for their target
            // screen. All others carry the raw title, sender and message.
            if (data.containsKey("IdFuncionariosMensagens") || Integer.parseInt(data.get("Type")) == 6 || Integer.parseInt(data.get("Type")) == 7|| Integer.parseInt(data.get("Type")) == 8 || Integer.parseInt(data.get("Type")) == 9 || Integer.parseInt(data.get("Type")) == 10 || data.containsKey("fk_idTipoQuestionario")) {

                // Type checks come before the questionnaire check, so a questionnaire with type 6
                // to 10 gets the type extras.
                if (Integer.parseInt(data.get("Type")) == 6) {
                    resultIntent.putExtra("messageToReadAppointments", data.get("idTarefa"));
                    resultIntent.putExtra("data_tarefa", data.get("data_tarefa"));

                }else   if (Integer.parseInt(data.get("Type")) == 7) {
                    resultIntent.putExtra("messageDialogNotificacao", data.get("messageDialogNotificacao"));
                }else  if (Integer.parseInt(data.get("Type")) == 8) {
                    resultIntent.putExtra("idResgatePremiosSocio", data.get("idResgatePremiosSocio"));
                    resultIntent.putExtra("fk_idTipoLevantamento", data.get("fk_idTipoLevantamento"));
                }
                else  if (Integer.parseInt(data.get("Type")) == 9) {
                    resultIntent.putExtra("idConteudosMedia", data.get("idConteudosMedia"));
                }
                else  if (Integer.parseInt(data.get("Type")) == 10) {
                    resultIntent.putExtra("fk_idFuncionariosAtividadesGrupo", data.get("fk_idFuncionariosAtividadesGrupo"));
                    resultIntent.putExtra("data_atividade", data.get("data_atividade"));

                    // Here the extra named Message carries messageTextInside, not the decoded
                    // Message.
                    resultIntent.putExtra("Message", data.get("messageTextInside"));
                }else if (data.containsKey("fk_idTipoQuestionario")) {
                    resultIntent.putExtra("fk_idQuestionarios", data.get("fk_idQuestionarios"));
                }
                else {
                    resultIntent.putExtra("messageToRead", data.get("IdFuncionariosMensagens"));
                }

            } else {
                // Only plain messages reach this branch: types 0 to 5 or unknown types, with no
                // message id and no questionnaire.
                resultIntent.putExtra("Title", data.get("Title"));
                resultIntent.putExtra("From", data.get("Professor"));
                resultIntent.putExtra("Mensagem", data.get("Message"));
            }

            // This expanded style replaces the one set for type 1 above, while each type's own
            // collapsed title and text stay as they were.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(data.get("Message")).setBigContentTitle(data.get("Title"))
                    .setSummaryText(String.format(getString(R.string.fcm_2), data.get("Professor"))));

        }

        // CLEAR_TOP with SINGLE_TOP reuses the target activity if it is already on top of its
        // task, instead of stacking a second copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent resultIntent2 = null;
        PendingIntent resultPendingIntent2 = null;
        if (Integer.parseInt(data.get("Type")) != 0)
            mBuilder.setContentIntent(PendingIntent.getActivity(this, idNotification, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        else {
            // Open the login screen if the user is not inside the app yet, otherwise the main screen
            try {
                ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

                // Only the top task's top activity is inspected. If the list is empty or the
                // lookup fails, the catch below leaves resultIntent as built earlier and
                // resultIntent2 null, so no action button is added.
                String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
                // These names are matched as substrings. The screens shown before or during login
                // route the tap to the login activity, and any other screen routes it to
                // MainActivity.
                if (className.contains("VirtualGymRegistActivity")
                        || className.contains("VirtualGymForgotPasswordActivity")
                        || className.contains("VirtualGymInsertEmail")
                        || className.contains("VirtualGymLoginActivity")
                        || className.contains("VirtualGymMainLoginActivity")
                        || className.contains("Launcher")
                        || className.contains("VirtualGymMenu")) {
                    resultIntent2 = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    resultIntent = new Intent(this, VirtualGymMainLoginActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The value distinguishes the two entry points for type 0: "1" means the
                    // notification body was tapped, and "2" means the action button was pressed.
                    resultIntent.putExtra("messageToReadType0", "1");
                    resultIntent.putExtra("profNot", data.get("Professor"));
                    resultIntent.putExtra("messageNot", data.get("Message"));
                    resultIntent.putExtra("titleNot", data.get("Title"));

                    resultIntent2.putExtra("messageToReadType0", "2");

                } else {
                    resultIntent2 = new Intent(this, MainActivity.class);
                    resultIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    resultIntent = new Intent(this, MainActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    resultIntent.putExtra("messageToReadType0", "1");
                    resultIntent.putExtra("profNot", data.get("Professor"));
                    resultIntent.putExtra("messageNot", data.get("Message"));
                    resultIntent.putExtra("titleNot", data.get("Title"));
                    resultIntent2.putExtra("messageToReadType0", "2");

                }


            }catch (Exception e) {


            }


            if (resultIntent2 != null) {
                // The fixed request code 1 makes every type-0 action button share one
                // PendingIntent. Because its extras are the same each time, FLAG_UPDATE_CURRENT
                // leaves its behaviour unchanged.
                resultPendingIntent2 = PendingIntent.getActivity(this, 1, resultIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.addAction(R.drawable.icon_not_fechar,  getString(R.string.fcm_7), resultPendingIntent2);
            }


            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);


            // CANCEL_CURRENT discards any earlier PendingIntent with this request code, so the tap
            // carries this message's Professor, Message and Title.
            mBuilder.setContentIntent(PendingIntent.getActivity(this, idNotification, resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT));

        }
        mNotificationManager.notify(idNotification, mBuilder.build());


        // The badge is set one below the payload value, and only when that result is positive. For
        // example, badge "3" shows 2, while badge "1" shows nothing.
        if(data.containsKey("badge")&&Integer.parseInt(data.get("badge"))-1>0) {
            FcmBadgeService.showBadge(getApplicationContext(), Integer.parseInt(data.get("badge"))-1);

        }

            }

    /**
     * The new token is only passed to the superclass; nothing in this class stores it or sends it
     * anywhere.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

}
