/*
 * Handles incoming push messages: each accepted message's "type" is passed to the app's load
 * listeners, and, when pushes are enabled and a notification payload is present, a system
 * notification is posted. Its tap action is a broadcast to NotifyOpenReceiver that carries the
 * message data as JSON.
 */
package com.dallevio.gta.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dallevio.gta.App;
import com.dallevio.gta.R;
import com.dallevio.gta.datasource.Api;
import com.dallevio.gta.schedule.NotifyOpenReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;
import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static, so the throttle is shared by all service instances for the life of the process.
     */
    private static long lastTime = 0L;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);

        // A message arriving within one second of the last accepted one is dropped entirely,
        // including the listener call.
        if (lastTime != 0L && 1000L > (System.currentTimeMillis() - lastTime)) {
            return;
        }
        lastTime = System.currentTimeMillis();

        Map<String, String> data = message.getData();
        // A message without a "type" key throws here and is never shown.
        String type = Objects.requireNonNull(data.get("type"));
        // Listeners are told before the push setting is checked, so they hear about messages even
        // with pushes disabled.
        App.Companion.notifyLoadListener(type);

        if (Api.INSTANCE.getEnablePush()) {
            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                sendNotification(notification.getTitle(), notification.getBody(), data);
            }
        }
    }

    public static PendingIntent getNotifyPendingIntent(Context context, Map<String, String>data){

        Intent intent = new Intent(context, NotifyOpenReceiver.class);
        // NotifyOpenReceiver reads this same "notify_data" extra back into a map.
        intent.putExtra("notify_data", new Gson().toJson(data));

        // With a fixed request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // pending intent whose extras are replaced by the latest data.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private void sendNotification(String strTitle, String strMessage, Map<String, String> data) {

        PendingIntent pendingNotificationIntent = getNotifyPendingIntent(this, data);

        long[] pattern = {500,500,500,500,500};

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Channels exist only from Android O, so older versions get an empty channel id.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? App.Companion.getInstance().createNotifyChannel(this) : "";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(Html.fromHtml(TextUtils.isEmpty(strTitle) ? "" : strTitle).toString())
                .setContentText(Html.fromHtml(TextUtils.isEmpty(strMessage) ? "" : strMessage).toString())
                .setAutoCancel(true)
                .setVibrate(pattern)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.BLUE, 1, 1)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingNotificationIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The fixed id 1000 makes each new notification replace the previous one.
            notificationManager.notify(1000, notificationBuilder.build());
        }
    }

}
