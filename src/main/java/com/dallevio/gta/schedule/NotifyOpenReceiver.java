/*
 * Handles taps on push notifications: it decodes the "notify_data" JSON built in
 * MyFirebaseMessagingService and, by the "type" value, passes the chat or news id to the matching
 * App listeners.
 */
package com.dallevio.gta.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallevio.gta.App;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Objects;

public class NotifyOpenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Context appContext = context.getApplicationContext();

        // Nothing happens unless the application context is App.
        if (appContext instanceof App) {

            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> data = new Gson().fromJson(intent.getStringExtra("notify_data"), type);
            String notifyType = data.get("type");
            if ("message".equals(notifyType)) {
                // A "message" without "im", or "news" without "news_id", throws here.
                App.Companion.notifyMessageListener(Objects.requireNonNull(data.get("im")));
            } else if ("news".equals(notifyType)) {
                App.Companion.notifyNewsListener(Objects.requireNonNull(data.get("news_id")));
            }
        }
    }
}
