/*
 * Public-field record of one access log entry for a lock, with user, authentication mode, result
 * code, timestamps and an optional face image Bitmap.
 */
package com.garmevik.smartlock.data;

import android.graphics.Bitmap;

import java.util.Date;

public class LogItem {
    public int id;
    public int lock_id;
    public String lock_name;
    public int privilege;
    public String user_name;
    public String password;
    public int auth_mode;
    public String image_url;
    public int success_info;
    public Date created_at;
    public Date created_at_server;
    public Bitmap faceImage;
    public boolean isSection = false;
}
