/*
 * Converts JSON objects from the server into alert, log and request items, and maps server message
 * keys to localized text. Each parser fills a new item field by field and gives up at the first
 * missing or mistyped key or unparseable date. It then returns null, so the caller gets either a
 * complete item or nothing.
 */
package com.garmevik.smartlock.utils;

import android.content.Context;

import com.garmevik.smartlock.data.AlertItem;
import com.garmevik.smartlock.data.LogItem;
import com.garmevik.smartlock.data.ReqItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server messages and JSON objects into texts and items. The item parsers read the keys
 * named as the item fields and return null when the object does not parse.
 */
public class JsonUtils {

    /**
     * Timestamps must match this pattern down to the seconds; a date-only text fails with
     * ParseException.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The string resource named by the message, or the message itself when there is none.
     */
    public static String parseMessage(Context context, String message) {
        // getIdentifier returns 0 when no string resource has that name, and that is the signal to
        // show the server's text unchanged.
        int id = context.getResources().getIdentifier(message, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : message;
    }

    public static AlertItem parseAlertItem(JSONObject obj) {
        try {
            AlertItem item = new AlertItem();
            item.id = obj.getInt("id");
            item.lock_id = obj.getInt("lock_id");
            item.lock_name = obj.getString("lock_name");
            item.type = obj.getInt("type");
            item.mode = obj.getInt("mode");
            item.data = obj.getString("data");
            // Both timestamps are parsed separately, and if either one fails the whole item is
            // discarded.
            item.created_at = parseDate(obj.getString("created_at"));
            item.created_at_server = parseDate(obj.getString("created_at_server"));
            return item;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static LogItem parseLogItem(JSONObject obj) {
        try {
            LogItem item = new LogItem();
            item.id = obj.getInt("id");
            item.lock_id = obj.getInt("lock_id");
            item.lock_name = obj.getString("lock_name");
            item.privilege = obj.getInt("privilege");
            item.user_name = obj.getString("user_name");
            item.password = obj.getString("password");
            item.auth_mode = obj.getInt("auth_mode");
            item.image_url = obj.getString("image_url");
            item.success_info = obj.getInt("success_info");
            item.created_at = parseDate(obj.getString("created_at"));
            item.created_at_server = parseDate(obj.getString("created_at_server"));
            return item;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ReqItem parseReqItem(JSONObject obj) {
        try {
            ReqItem item = new ReqItem();
            item.id = obj.getInt("id");
            item.lock_id = obj.getInt("lock_id");
            item.lock_name = obj.getString("lock_name");
            item.image_url = obj.getString("image_url");
            item.created_at = parseDate(obj.getString("created_at"));
            item.created_at_server = parseDate(obj.getString("created_at_server"));
            return item;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Date parseDate(String text) throws ParseException {
        // A new formatter is made on each call because SimpleDateFormat keeps parse state and is
        // not safe to share between threads; it uses the default locale and time zone.
        return new SimpleDateFormat(DATE_FORMAT).parse(text);
    }
}
