/*
 * Warns the driver about radars by posting a notification and speaking a fixed phrase. It is
 * triggered either by a geofence-enter event or by an intent carrying a radar id under
 * KEY_GEOFENCING. Two static throttles apply in order: a ten-second gate on any call, then a
 * twenty-second gate per radar id. The id is looked up in the radar list held by Api; unknown ids
 * produce nothing.
 */
package com.dallevio.gta.schedule;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dallevio.gta.App;
import com.dallevio.gta.IntroActivity;
import com.dallevio.gta.R;
import com.dallevio.gta.bean.radar.RadarData;
import com.dallevio.gta.bean.radar.RadarDataList;
import com.dallevio.gta.datasource.Api;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.List;

public class GeofencingReceiver extends BroadcastReceiver {

    public static final String KEY_GEOFENCING = "key_geofencing";

    /**
     * Maps radar id to the time it was last processed; public and static, so it is shared across
     * receiver instances.
     */
    public static final HashMap<String, Long> mCacheIdTime = new HashMap<>();
    private static Long mLastCallTime = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {

        // This gate runs before the intent is read, so a second trigger within ten seconds is
        // dropped even for a different radar.
        if (mLastCallTime != 0 && System.currentTimeMillis() - mLastCallTime <= 10000) {
            return;
        } else {
            mLastCallTime = System.currentTimeMillis();
        }

        String id  = intent.getStringExtra(KEY_GEOFENCING);
        if (TextUtils.isEmpty(id)) {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            if (geofencingEvent.hasError()) {

                return;
            }

            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Only enter transitions are handled; of several triggering geofences, the first that
            // posts a notification ends the loop.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();
                for (Geofence item : triggerList) {
                    if (processGeofence(context, item.getRequestId()))
                    {
                        System.out.println("CALL Geofence");
                        break;
                    }
                }
            }
        }else {
            if (processGeofence(context, id))
            {
                System.out.println("CALL Location GPS");
            }
        }
    }

    private Boolean processGeofence(Context context, String id) {
        Long cacheTime = mCacheIdTime.get(id);
        if (cacheTime != null && (System.currentTimeMillis() - cacheTime) <= 20*1000) {
            System.out.println("call again");
            return false;
        }

        // The time is stored before the lookup, so an id missing from the radar list is also
        // suppressed for twenty seconds.
        mCacheIdTime.put(id, System.currentTimeMillis());

        RadarData data = Api.INSTANCE.getMapRadar();
        if (data == null || data.getData() == null || data.getData().isEmpty()) {
            return false;
        }

        RadarDataList radar = null;
        for (RadarDataList item : data.getData()) {
            if (id.equals(item.getId())){
                radar = item;
                break;
            }
        }

        if (radar == null) return false;
        // Create an explicit intent for an Activity in your app
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel));
        Intent intentReceive = new Intent(context, IntroActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentReceive, PendingIntent.FLAG_UPDATE_CURRENT);

        // Type "0" selects the speed message; any other type, including null, selects the radar
        // message.
        String body = context.getString("0".equals(radar.getType()) ? R.string.message_speed : R.string.message_radar);
        try {
            // Speech failures are caught so that the notification is still posted.
            if (App.Companion.getInstance().getTextToSpeech() != null) {
                App.Companion.getInstance().getTextToSpeech().speak("Осторожно, впереди радар", TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder.setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_my_location)
                .setContentTitle("")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setVibrate(new long[]{500, 500})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Fixed id 1001 makes each warning replace the previous one.
        NotificationManagerCompat.from(context).notify(1001, builder.build());

        return true;
    }
}
