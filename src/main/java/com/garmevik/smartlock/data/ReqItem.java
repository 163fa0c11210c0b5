/*
 * Public-field record of a request for one lock, with images, details of the related log entry,
 * counters and a RequestFragment reference. DataHolder keeps one per lock_id and copies fragment
 * and lock_state into any replacement.
 */
package com.garmevik.smartlock.data;

import android.graphics.Bitmap;

import com.garmevik.smartlock.fragment.RequestFragment;

import java.util.Date;

public class ReqItem {
    public int id;
    public int lock_id;
    public String lock_name;
    public Date created_at;
    public Date created_at_server;
    public byte[] hash = null;
    public String image_url;
    public Bitmap faceImage;
    public String log_image_url;
    public Date log_create_at;
    public RequestFragment fragment = null;
    public int lock_state = 0;
    public boolean log_received = false;
    public int log_success_info = 0;
    public boolean expired = false;
    public int fail_counter = 0;
    public boolean unlock_start = false;
    public int unlock_counter = 0;
}
