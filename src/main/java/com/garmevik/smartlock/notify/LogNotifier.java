/*
 * Turns an incoming push message carrying log-entry JSON into user feedback. It follows the same
 * flow as alerts but uses a LogItem and adds a branch for RequestActivity. notify parses the
 * message through JsonUtils and bumps the per-lock log badge for authenticated users. It then
 * refreshes or informs the current activity, or shows a snackbar. It posts a system notification
 * only when no activity is current or the user is logged out. getSmallIcon picks the icon from the
 * log's auth_mode and success_info, and the preference readers gate the flow, the toast, and sound
 * and vibration.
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
import com.garmevik.smartlock.activity.RequestActivity;
import com.garmevik.smartlock.application.SmartLockApplication;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.LogItem;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.JsonUtils;

import java.util.Random;

import org.androidpn.client.LogUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class LogNotifier {
    private static final String LOGTAG = LogUtil.makeLogTag(LogNotifier.class);
    /**
     * Seeded once; each notification gets a fresh random id, so consecutive logs usually appear as
     * separate entries rather than replacing each other.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private Context context;
    private SharedPreferences sharedPrefs;
    private NotificationManager notificationManager;

    public LogNotifier(Context context) {
        this.context = context;
        this.sharedPrefs = context.getSharedPreferences(
                "client_preferences",
                Context.MODE_PRIVATE);

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * message must be JSON object text; a parse failure prints the stack trace and returns,
     * possibly after the raw toast was shown.
     */
    public void notify(String notificationId, String notificationApiKey,
                       String message) {
        Log.e("LogNotify", message);
        if (isNotificationEnabled()) {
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

            // A null LogItem ends processing with no feedback.
            LogItem log = JsonUtils.parseLogItem(obj);
            if (log != null) {
                RestManager restManager = RestManager.getInstance();
                if (restManager.isAuthenticated()) {
                    // The badge is incremented before any UI choice, so even logs absorbed by a
                    // refresh are counted.
                    DataHolder.getInstance().incLogBadgeNumber(log.lock_id);
                    AppCompatActivity activity = SmartLockApplication.getInstance().getActivity();
                    // Without a current activity, a notification is posted that opens
                    // MainActivity.
                    if (activity == null) {
                        intent = new Intent(context, MainActivity.class);
                    } else {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).refresh();
                            return;
                        } else if (activity instanceof LockActivity) {
                            // Only a LockActivity showing this log's lock refreshes; any other
                            // lock falls through to the snackbar.
                            if (((LockActivity) activity).getLockId() == log.lock_id) {
                                ((LockActivity) activity).refresh();
                                return;
                            }
                        } else if (activity instanceof RequestActivity) {
                            // A current RequestActivity receives the log only when auth_mode is 1
                            // and success_info is 6 or 7; every other log is dropped there, with
                            // no snackbar or notification.
                            if (log.auth_mode == 1
                                    && (log.success_info == 6
                                    || log.success_info == 7)) {
                                ((RequestActivity) activity).notifyLog(log);
                            }

                            return;
                        }
                        // Other activities get a snackbar if they contain content_main; no system
                        // notification follows.
                        RelativeLayout relativeLayout = (RelativeLayout)activity.findViewById(R.id.content_main);
                        if (relativeLayout != null) {
                            Snackbar.make(relativeLayout,
                                    R.string.arrived_log,
                                    Snackbar.LENGTH_LONG).show();
                        }

                        return;
                    }
                } else {
                    // Logged-out users get a notification that leads to login, and the badge is
                    // not incremented.
                    intent = new Intent(context, LoginActivity.class);
                }

                // CLEAR_TOP with SINGLE_TOP brings an existing target activity forward and removes
                // activities above it instead of creating another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // The user and lock names are each cut to 10 characters plus an ellipsis, e.g.
                // "MainEntrance" becomes "MainEntran...".
                String name = log.user_name;
                if (name.length() > 10) {
                    name = log.user_name.substring(0, 10) + "...";
                }
                String lockname = log.lock_name;
                if (lockname.length() > 10) {
                    lockname = log.lock_name.substring(0, 10) + "...";
                }
                String title;
                // The emptiness test uses the untruncated user name; with no user the title is
                // just the bracketed lock name, with a cross mark appended when success_info is 0.
                if (log.user_name.isEmpty()) {
                    if (log.success_info == 0) {
                        title = "[" + lockname + "] " + "❌";
                    } else {
                        title = "[" + lockname + "]";
                    }
                } else {
                    // With a user, the title reads like "user1 - [Garage]".
                    title = name + " - " + "[" + lockname + "]";
                }
                int smallIcon = getSmallIcon(log);

                // Unlike the alert notification, the creation time is the body text here and there
                // is no subtext.
                Notification notification = new Notification.Builder(context)
                        .setContentText(log.created_at.toString()).setContentTitle(title)
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentIntent(contentIntent).setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true).build();

                // Sound and vibration are ORed onto the lights default after build, each following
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
     * For auth_mode 0, success_info 0 or 1 gives the pin icon, 3 or 4 the card icon and 5 the lock
     * icon. Any other success_info, and any nonzero auth_mode, falls through to the face icon. For
     * example, auth_mode 0 with success_info 4 yields ic_card, while auth_mode 1 with success_info
     * 4 yields ic_face.
     */
    private int getSmallIcon(LogItem log) {
        if (log.auth_mode == 0) {
            if (log.success_info == 0
                    || log.success_info == 1) {
                return R.drawable.ic_pin;
            } else if (log.success_info == 3
                    || log.success_info == 4) {
                return R.drawable.ic_card;
            } else if (log.success_info == 5) {
                return R.drawable.ic_lock;
            }
        }

        return R.drawable.ic_face;
    }

    /**
     * The readers share client_preferences; only the toast defaults to false.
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
