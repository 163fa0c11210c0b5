/*
 * Holds one alert record for a lock, as built by JsonUtils.parseAlertItem and shown by the alert
 * list. It turns the numeric type and mode into display text through string resources from the
 * given Context. isSection is a view flag that AlertListFragment.sortList writes onto these shared
 * objects.
 */
package com.garmevik.smartlock.data;

import android.content.Context;

import com.garmevik.smartlock.R;

import java.util.Date;

public class AlertItem {
    public int id;
    public int lock_id;
    public String lock_name;
    public int type;
    public int mode;
    public String data;
    public Date created_at;
    public Date created_at_server;
    public boolean isSection = false;

    /**
     * Maps type codes 0 to 4 to labels, with 2 and 3 sharing the deny_access text; any other code
     * gives unknown, so a tag filter on that label matches both codes.
     */
    public static String getType(Context context, int type) {
        if (type == 0) {
            return context.getString(R.string.low_battery);
        } else if (type == 1) {
            return context.getString(R.string.admin_login);
        } else if (type == 2) {
            return context.getString(R.string.deny_access);
        } else if (type == 3) {
            return context.getString(R.string.deny_access);
        } else if (type == 4) {
            return context.getString(R.string.burglar_alarm);
        } else {
            return context.getString(R.string.unknown);
        }
    }

    /**
     * Builds the detail text for one alert, and returns an empty string for types with no branch
     * here.
     */
    public static String getDesc(Context context, AlertItem item) {
        String text = "";

        if (item.type == 0) {
            int lvl = item.mode;

            // Clamps mode to the range 0 to 25 before formatting, so a mode of 40 prints "[25%]"
            // and a mode of -3 prints "[0%]".
            if (item.mode > 25) lvl = 25;
            if (item.mode < 0 ) lvl = 0;

            text = String.format("[%d%%]", lvl);
        } else if (item.type == 1) {
            // A null or empty data falls back to the no_administrator text; otherwise data is
            // shown as it is.
            if (item.data == null || item.data.isEmpty()) {
                text = context.getResources().getString(R.string.no_administrator);
            } else {
                text = item.data;
            }
        } else if (item.type == 2 || item.type == 3) {
            text = context.getResources().getString(R.string.six_times_continuous);
        }

        return text;
    }

}
