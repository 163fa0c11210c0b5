/*
 * Stand-in for the androidpn push client's UUIDUtil: the device's push id, a random UUID made on
 * the first call and kept in SharedPreferences, the same on every later call.
 */
package org.androidpn.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDUtil {
    private static final String PREFS_NAME = "client_preferences";
    private static final String KEY_ID = "DEVICE_ID";

    public static synchronized String getID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
