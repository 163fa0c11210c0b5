/*
 * Public-field lock record; its last four counters are view state that DataHolder.replaceLockList
 * carries over by id.
 */
package com.garmevik.smartlock.data;

public class LockItem {
    public int id;
    public String name;
    public String sn;
    public int volume;
    public int ringtone;
    public byte[] hash;
    public long hash_created;
    public int timeout = 0;

    public int show_count = 0;
    public int show_tab = 0;
    public int log_count = 0;
    public int alert_count = 0;
}
