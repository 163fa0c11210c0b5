/*
 * Stand-in for the androidpn push client's LogUtil: a log tag made from a class name.
 */
package org.androidpn.client;

public class LogUtil {
    public static String makeLogTag(Class<?> cls) {
        return "androidpn_" + cls.getSimpleName();
    }
}
