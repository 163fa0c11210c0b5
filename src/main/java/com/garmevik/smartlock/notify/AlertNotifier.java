/*
 * Turns an incoming push message carrying alert JSON into user feedback: a refresh of the current
 * screen, a snackbar, or a system notification. notify parses the message with JsonUtils into an
 * AlertItem. It then branches on whether RestManager reports a login and on which activity
 * SmartLockApplication says is current. A system notification is posted only when no activity is
 * current or the user is logged out, and tapping it opens MainActivity or LoginActivity
 * respectively. The preference readers share one file and gate the whole flow, the toast, and
 * sound and vibration.
 */
package com.garmevik.smartlock.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.activity.LockActivity;
import com.garmevik.smartlock.activity.LoginActivity;
import com.garmevik.smartlock.activity.MainActivity;
import com.garmevik.smartlock.application.SmartLockApplication;
import com.garmevik.smartlock.data.AlertItem;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.JsonUtils;

import java.util.Random;

import org.androidpn.client.LogUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertNotifier {
    private static final String LOGTAG = LogUtil.makeLogTag(AlertNotifier.class);
    /**
     * Seeded once per class load; each notification takes a fresh random id, so successive alerts
     * usually get distinct ids and appear as separate entries instead of replacing one another.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private Context context;
    private SharedPreferences sharedPrefs;
    private NotificationManager notificationManager;

    public AlertNotifier(Context context) {
        this.context = context;
        this.sharedPrefs = context.getSharedPreferences(
                "client_preferences",
                Context.MODE_PRIVATE);

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * message must be JSON object text; a parse failure prints the stack trace and returns, though
     * the raw toast may already have been shown.
     */
    public void notify(String notificationId, String notificationApiKey,
                       String message) {
        Log.e("AlertNotify", message);
        // Defaults to true, so notifications stay on until the setting is stored as false.
        if (isNotificationEnabled()) {
            // The toast shows the raw, unparsed message and is off by default.
            if (isNotificationToastEnabled()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            Intent intent;
            JSONObject obj;
            try {
                obj = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // A null AlertItem from JsonUtils ends processing with no feedback.
            AlertItem alert = JsonUtils.parseAlertItem(obj);
            if (alert != null) {
                RestManager restManager = RestManager.getInstance();
                if (restManager.isAuthenticated()) {
                    // The lock's badge is bumped before any UI branch, so it counts the alert even
                    // when a screen is only refreshed.
                    DataHolder.getInstance().incAlertBadgeNumber(alert.lock_id);
                    AppCompatActivity activity = SmartLockApplication.getInstance().getActivity();
                    // With no current activity, control falls through to post a notification that
                    // opens MainActivity.
                    if (activity == null) {
                        intent = new Intent(context, MainActivity.class);
                    } else {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).refresh();
                            return;
                        } else if (activity instanceof LockActivity) {
                            // LockActivity refreshes only when it shows the alert's lock id; a
                            // different lock falls through to the snackbar.
                            if (((LockActivity) activity).getLockId() == alert.lock_id) {
                                ((LockActivity) activity).refresh();
                                return;
                            }
                        }

                        // Any other activity gets a snackbar only if it has a content_main layout;
                        // either way no system notification is posted.
                        RelativeLayout relativeLayout = (RelativeLayout)activity.findViewById(R.id.content_main);
                        if (relativeLayout != null) {
                            Snackbar.make(relativeLayout,
                                    R.string.arrived_alert,
                                    Snackbar.LENGTH_LONG).show();
                        }

                        return;
                    }
                } else {
                    // Logged-out users get a notification that leads to login, and the badge is
                    // not incremented.
                    intent = new Intent(context, LoginActivity.class);
                }

                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity and
                // drops those above it instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent
                // is reused and updated rather than a new one created.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                String name = alert.lock_name;
                // Names over 10 characters keep their first 10 plus an ellipsis, e.g.
                // "FrontDoorMain" (13 chars) becomes "FrontDoorM...".
                if (name.length() > 10) {
                    name = alert.lock_name.substring(0, 10) + "...";
                }
                // The title joins the localized alert type with the bracketed short lock name; the
                // creation time goes in the subtext and AlertItem.getDesc supplies the body.
                Notification notification = new Notification.Builder(context)
                        .setContentTitle(AlertItem.getType(context, alert.type)
                                + " - [" + name + "]").setSubText(alert.created_at.toString())
                        .setContentText(AlertItem.getDesc(context, alert))
                        .setSmallIcon(R.drawable.ic_alert)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true).build();

                // Sound and vibration are ORed into defaults after build, on top of lights, so
                // each setting applies independently.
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
     * The four readers share client_preferences; all default to true except the toast, which
     * defaults to false.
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
