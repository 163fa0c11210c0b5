/*
 * Stand-in for the androidpn push client's ServiceManager. The real client keeps a connection to
 * the push server, which these machines lack; pushes reach the app as the client's
 * SHOW_NOTIFICATION broadcast (see NotificationReceiver), so this only logs that the app started
 * the client.
 */
package org.androidpn.client;

import android.content.Context;
import android.util.Log;

public class ServiceManager {
    private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);
    private final Context context;

    public ServiceManager(Context context) {
        this.context = context;
    }

    public void startService() {
        Log.i(LOGTAG, "push client started, device id " + UUIDUtil.getID(context));
    }
}
