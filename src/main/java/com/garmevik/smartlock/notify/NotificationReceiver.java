/*
 * Reads the id, API key, title and message from the push broadcast and dispatches on the title,
 * creating a fresh notifier of that kind for each broadcast. Any other title, null included, is
 * only logged as a warning.
 */
package com.garmevik.smartlock.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.androidpn.client.LogUtil;

/**
 * Receives the push client's SHOW_NOTIFICATION broadcast and hands the message to the notifier
 * named by its title: "alert", "log" or "req".
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String LOGTAG = LogUtil.makeLogTag(NotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("NOTIFICATION_ID");
        String apiKey = intent.getStringExtra("NOTIFICATION_API_KEY");
        String title = intent.getStringExtra("NOTIFICATION_TITLE");
        String message = intent.getStringExtra("NOTIFICATION_MESSAGE");

        // Comparing from the literal keeps a missing title extra (null) from throwing, so it falls
        // through to the warning instead.
        if ("alert".equals(title)) {
            new AlertNotifier(context).notify(id, apiKey, message);
        } else if ("log".equals(title)) {
            new LogNotifier(context).notify(id, apiKey, message);
        } else if ("req".equals(title)) {
            new ReqNotifier(context).notify(id, apiKey, message);
        } else {
            Log.w(LOGTAG, "Unknown notification title: " + title);
        }
    }
}
