/*
 * Keeps the app's in-memory lists of locks, access logs, alerts and requests in one process-wide
 * instance. Every read and write of those lists happens while holding the static locker monitor.
 * Fragments fill the lists from server responses and read them back to filter and display them.
 * The list getters hand out the lists themselves, so changes made through them are seen by every
 * caller, and walking them after the getter returns happens outside that lock. Locks, logs and
 * alerts are matched by id, and requests by lock_id, with at most one per lock when added only
 * through addReq.
 */
package com.garmevik.smartlock.data;

import java.util.ArrayList;

public class DataHolder {
    private static final DataHolder holder = new DataHolder();
    /**
     * Shared by every instance; outside code can synchronize on it to group several calls into one
     * step.
     */
    public static Object locker = new Object();

    private ArrayList<LockItem> lockList;
    private ArrayList<LogItem> logList;
    private ArrayList<AlertItem> alertList;
    private ArrayList<ReqItem> reqList;

    public DataHolder() {
        lockList = new ArrayList<>();
        logList = new ArrayList<>();
        alertList = new ArrayList<>();
        reqList = new ArrayList<>();
    }
    public static DataHolder getInstance() {
        return holder;
    }

    public ArrayList<LockItem> getLockList() {
        synchronized (locker) {
            return lockList;
        }
    }
    public void addLock(LockItem item) {
        synchronized (locker) {
            lockList.add(item);
        }
    }
    // Carries the per-lock display and badge counters over from the previous list
    public void replaceLockList(ArrayList<LockItem> list) {
        synchronized (locker) {
            // For each lock in the incoming list, the previous list is scanned for the same id. A
            // lock absent from the old list keeps the counters it arrived with. For example, an
            // old id 5 with log_count 3 makes the new id 5 start at 3.
            for (LockItem aItem : list) {
                for (LockItem oItem : lockList) {
                    if (aItem.id == oItem.id) {
                        aItem.show_count = oItem.show_count;
                        aItem.show_tab = oItem.show_tab;
                        aItem.log_count = oItem.log_count;
                        aItem.alert_count = oItem.alert_count;
                    }
                }
            }

            // Swaps in the caller's list object, so references obtained earlier from getLockList
            // keep pointing at the old list.
            lockList = list;
        }
    }
    /**
     * Returns the first entry with that id, or null when none matches.
     */
    public LockItem getLock(int id) {
        synchronized (locker) {
            for (LockItem item : lockList) {
                if (item.id == id)
                    return item;
            }
        }

        return null;
    }
    /**
     * Replaces the stored entry that has the same id with the given object, which moves it to the
     * end of the list. It does nothing if no entry has that id. The break is required, because
     * removing inside the for-each would make the iterator throw on its next step.
     */
    public void editLock(LockItem item) {
        synchronized (locker) {
            for (LockItem aItem : lockList) {
                if (aItem.id == item.id) {
                    lockList.remove(aItem);
                    lockList.add(item);
                    break;
                }
            }
        }
    }
    /**
     * Matches by id rather than by identity, so any object with the right id removes the stored
     * one. The break avoids iterating a modified list.
     */
    public void removeLock(LockItem item) {
        synchronized (locker) {
            for (LockItem aItem : lockList) {
                if (aItem.id == item.id) {
                    lockList.remove(aItem);
                    break;
                }
            }
        }
    }
    public void clearLocks() {
        synchronized (locker) {
            lockList.clear();
        }
    }
    /**
     * Has no break, so every entry with the id is incremented; an unknown id is ignored.
     */
    public void incLogBadgeNumber(int id) {
        synchronized (locker) {
            for (LockItem item : lockList) {
                if (item.id == id) {
                    item.log_count++;
                }
            }
        }
    }
    public void incAlertBadgeNumber(int id) {
        synchronized (locker) {
            for (LockItem item : lockList) {
                if (item.id == id) {
                    item.alert_count++;
                }
            }
        }
    }
    /**
     * Copies the caller's log_count and alert_count onto the stored entry with the same id, so the
     * caller sets the wanted values, such as zero, before calling.
     */
    public void clearBadgeNumber(LockItem item) {
        synchronized (locker) {
            for (LockItem aItem : lockList) {
                if (aItem.id == item.id) {
                    aItem.log_count = item.log_count;
                    aItem.alert_count = item.alert_count;
                }
            }
        }
    }

    public ArrayList<LogItem> getLogList() {
        synchronized (locker) {
            return logList;
        }
    }
    /**
     * Builds a new list under the lock that holds the same LogItem objects in stored order; an
     * unknown id yields an empty list.
     */
    public ArrayList<LogItem> getLogListByLock(int id){
        ArrayList<LogItem> array;

        synchronized (locker) {
            array = new ArrayList<>();

            for (LogItem item : logList) {
                if (item.lock_id == id) {
                    array.add(item);
                }
            }
        }

        return array;
    }
    public void addLog(LogItem item) {
        synchronized (locker) {
            logList.add(item);
        }
    }
    /**
     * Skips an item whose id is already stored, so refetched entries are not duplicated. index
     * must lie between 0 and the list size, or ArrayList throws IndexOutOfBoundsException.
     */
    public void addLog(int index, LogItem item) {
        synchronized (locker) {
            for (LogItem aItem : logList) {
                if (aItem.id == item.id) {
                    return;
                }
            }

            logList.add(index, item);
        }
    }

    public ArrayList<AlertItem> getAlertList() {
        synchronized (locker) {
            return alertList;
        }
    }
    public ArrayList<AlertItem> getAlertListByLock(int id){
        ArrayList<AlertItem> array;

        synchronized (locker) {
            array = new ArrayList<>();

            for (AlertItem item : alertList) {
                if (item.lock_id == id) {
                    array.add(item);
                }
            }
        }

        return array;
    }
    public void addAlert(AlertItem item) {
        synchronized (locker) {
            alertList.add(item);
        }
    }
    /**
     * Same duplicate-by-id check and index range as addLog; loadAlerts relies on it when it
     * inserts new batches at the front.
     */
    public void addAlert(int index, AlertItem item) {
        synchronized (locker) {
            for (AlertItem aItem : alertList) {
                if (aItem.id == item.id) {
                    return;
                }
            }

            alertList.add(index, item);
        }
    }

    public ArrayList<ReqItem> getReqList() {
        synchronized (locker) {
            return reqList;
        }
    }

    /**
     * Returns the same unfiltered list object as getReqList.
     */
    public ArrayList<ReqItem> getVaildReqList() {
        synchronized (locker) {
            return reqList;
        }
    }

    public ReqItem getReqByLock(int id) {
        synchronized (locker) {
            for (ReqItem item : reqList) {
                if (item.lock_id == id) {
                    return item;
                }
            }

            return null;
        }
    }

    /**
     * Replaces any request with the same lock_id. The new item takes over the old one's fragment
     * and lock_state, while other fields such as fail_counter start from the new item's values.
     */
    public void addReq(ReqItem item) {
        synchronized (locker) {
            for (ReqItem aItem : reqList) {
                if (aItem.lock_id == item.lock_id) {
                    item.fragment = aItem.fragment;
                    item.lock_state = aItem.lock_state;

                    reqList.remove(aItem);
                    break;
                }
            }

            reqList.add(item);
        }
    }
    /**
     * Removes the stored request with the same lock_id, whatever object is passed, and does
     * nothing when none exists.
     */
    public void delReq(ReqItem item) {
        synchronized (locker) {
            for (ReqItem aItem : reqList) {
                if (aItem.lock_id == item.lock_id) {
                    reqList.remove(aItem);
                    break;
                }
            }
        }
    }
}
