/*
 * Turns an incoming push message carrying request JSON into an in-app request screen or a system
 * notification. notify parses the message into a ReqItem and stores it in DataHolder with addReq
 * on every path except when a RequestActivity is already current. If an activity is current,
 * notify adds the request there directly or starts RequestActivity, and posts nothing. With no
 * activity, or no login, it posts a notification whose tap opens RequestActivity or LoginActivity.
 * The preference readers gate the flow, the toast, and sound and vibration.
 */
package com.garmevik.smartlock.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.activity.LoginActivity;
import com.garmevik.smartlock.activity.RequestActivity;
import com.garmevik.smartlock.application.SmartLockApplication;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.ReqItem;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.JsonUtils;

import java.util.Random;

import org.androidpn.client.LogUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class ReqNotifier {
    private static final String LOGTAG = LogUtil.makeLogTag(ReqNotifier.class);
    /**
     * Seeded once; each notification takes a random id, so several requests usually show as
     * separate entries instead of overwriting one another.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private Context context;
    private SharedPreferences sharedPrefs;
    private NotificationManager notificationManager;

    public ReqNotifier(Context context) {
        this.context = context;
        this.sharedPrefs = context.getSharedPreferences(
                "client_preferences",
                Context.MODE_PRIVATE);

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * message must be JSON object text; on a parse failure the stack trace is printed and nothing
     * else happens beyond a possible toast.
     */
    public void notify(String notificationId, String notificationApiKey,
                       String message) {
        Log.e("ReqNotify", message);
        if (isNotificationEnabled()) {
            if (isNotificationToastEnabled()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            org.json.JSONObject obj;
            try {
                obj = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            Intent intent;
            // A null ReqItem ends processing silently; requests touch no badge counter, unlike
            // alerts and logs.
            ReqItem req = JsonUtils.parseReqItem(obj);
            if (req != null) {
                RestManager restManager = RestManager.getInstance();
                if (restManager.isAuthenticated()) {
                    AppCompatActivity activity = SmartLockApplication.getInstance().getActivity();
                    // In the background the request is stored and a notification opening
                    // RequestActivity is posted.
                    if (activity == null) {
                        DataHolder.getInstance().addReq(req);
                        intent = new Intent(context, RequestActivity.class);
                    } else {
                        // A current RequestActivity gets the request as a new fragment directly,
                        // so it is not also stored in DataHolder.
                        if (activity instanceof RequestActivity) {
                            ((RequestActivity) activity).addFragment(req);
                        } else {
                            // Any other foreground activity stores the request and immediately
                            // starts RequestActivity from itself instead of posting a
                            // notification.
                            DataHolder.getInstance().addReq(req);
                            Intent i = new Intent(activity, RequestActivity.class);
                            activity.startActivity(i);
                        }
                        return;
                    }
                } else {
                    // Logged-out users still have the request stored, and the notification leads
                    // to login.
                    DataHolder.getInstance().addReq(req);
                    intent = new Intent(context, LoginActivity.class);
                }

                // CLEAR_TOP with SINGLE_TOP reuses an existing target activity instead of stacking
                // a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Lock names over 10 characters keep the first 10 plus an ellipsis, e.g.
                // "BackGateNorth" becomes "BackGateNo...".
                String name = req.lock_name;
                if (name.length() > 10) {
                    name = req.lock_name.substring(0, 10) + "...";
                }
                // The title is the localized request label plus the short lock name; the creation
                // time goes in the subtext and there is no body text.
                Notification notification = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.request) + " - [" + name + "]")
                        .setSubText(req.created_at.toString())
                        .setSmallIcon(R.drawable.ic_req)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true).build();

                // Sound and vibration flags are ORed onto lights after build, each controlled by
                // its own setting.
                if (isNotificationSoundEnabled()) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                if (isNotificationVibrateEnabled()) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                notificationManager.notify(random.nextInt(), notification);
            }
        } else {
            Log.w(LOGTAG, "Notificaitons disabled.");
        }
    }

    /**
     * The four readers share client_preferences; all default to true except the toast.
     */
    private boolean isNotificationEnabled() {
        return sharedPrefs.getBoolean("SETTINGS_NOTIFICATION_ENABLED",
                true);
    }

    private boolean isNotificationSoundEnabled() {
        return sharedPrefs.getBoolean("SETTINGS_SOUND_ENABLED", true);
    }

    private boolean isNotificationVibrateEnabled() {
        return sharedPrefs.getBoolean("SETTINGS_VIBRATE_ENABLED",
                true);
    }

    private boolean isNotificationToastEnabled() {
        return sharedPrefs.getBoolean("SETTINGS_TOAST_ENABLED", false);
    }
}
