/*
 * Receives Firebase Cloud Messaging pushes and manages this app's news topic subscriptions.
 * onMessageReceived first stores the message's data payload in the pushData field, and
 * sendNotification then reads it. When the push carries a notification part and notifications are
 * enabled, sendNotification shows that title and body. Tapping it opens the URL in "fc_link" when
 * one is present, otherwise PromoActivity. The static helpers subscribe to one news topic at a
 * time and map the device language to a supported topic code.
 */
package com.fentenix.fiboforexdrive.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.fentenix.fiboforexdrive.PromoActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

public class FirebaseService extends FirebaseMessagingService{

    /**
     * Instance state passed from onMessageReceived to sendNotification, so it must be assigned
     * before sendNotification runs.
     */
    private Map<String, String> pushData;
    private SharedPreferences pref;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is only logged, and only when AppUtils.isDebugFlag is set.
        if(AppUtils.isDebugFlag)Log.i("ServiceToken", token);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Reset first, so a message without data leaves it null.
        pushData = null;
        if (remoteMessage.getData().size() > 0) {
            pushData = remoteMessage.getData();
            if (AppUtils.isDebugFlag)Log.i("ServiceData", pushData+"");
        }

        // Data-only messages show nothing, and a missing "is_notifications" preference counts as
        // enabled.
        if (remoteMessage.getNotification() != null) {
            if (pref.getBoolean("is_notifications",true))sendNotification(remoteMessage);
        }

    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Intent s_intent;
        PendingIntent pendingIntent;
        s_intent = new Intent(this, PromoActivity.class);

        // pushData holds only the current message's data, so a link comes from this push alone.
        if (pushData!=null){
            if (pushData.containsKey("fc_link")){
                s_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushData.get("fc_link")));
                pushData.clear();
            }
        }

        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity.
        s_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, s_intent, PendingIntent.FLAG_ONE_SHOT);

        final String CHANNEL_ID = "FIBO_channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel ID keeps that channel's user-chosen settings, so
            // calling this on every push is harmless.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "FIBO",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    // Subscribes to the given news topic and unsubscribes from all other news topics.
    @SuppressWarnings("ConstantConditions")
    public static void switchNewsTopic(String location) {

        // A location outside this list still gets subscribed, after all six listed topics are
        // dropped. For example, "news_ru" unsubscribes the other five and subscribes news_ru.
        String topics[] = {"news_en", "news_ar", "news_es", "news_fa", "news_ru", "news_vi"};

        for (String loc:topics){
            if (!loc.equals(location))unsubscribeFromTopic(loc);
        }

        subscribeToTopic(location);

    }

    public static void subscribeToTopic(String topic) {
        // The returned Task is ignored, so a failed subscription goes unreported here.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static String getNotificationLanguage() {
        // Unsupported languages fall back to English, for example "de" gives "en" while "fa" stays
        // "fa".
        String lang = Locale.getDefault().getLanguage();
        switch (lang) {
            case "en":
            case "ar":
            case "ru":
            case "vi":
            case "es":
            case "fa":
                return lang;
            default:
                return "en";
        }
    }

}
