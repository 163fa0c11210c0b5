/*
 * Day-based date helpers that work in the device's default time zone and calendar.
 */
package com.garmevik.smartlock.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * The last moment (23:59:59.999) of the given date's day.
     */
    public static Date getEnd(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Only the time fields change, so 10:15 on any day becomes 23:59:59.999 on that same local
        // day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        // Year plus day-of-year picks out one calendar day, so equal day numbers in different
        // years do not match.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }
}
