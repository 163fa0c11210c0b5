/*
 * Runs the app's launcher screen for inspection rather than checking anything. It starts the
 * LockCloudServer and sets the smartlock.server and smartlock.ssdp properties to the loopback
 * address before any activity is built. It then resolves the launcher from the package manager's
 * launch intent, builds it through resume, and prints the screen's class and every visible text.
 */
package com.garmevik.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockCloudServer;

/**
 * The README's start command: starts the stand-in server, points the app at 127.0.0.1, opens the
 * manifest's launcher activity under Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LockCloudServer.start();
        System.setProperty("smartlock.server", "127.0.0.1");
        System.setProperty("smartlock.ssdp", "127.0.0.1");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Views that are not visible are skipped together with their subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A view without an id prints an empty name. An empty EditText prints its hint rather
            // than empty quotes.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? "\"" + text.getText() + "\"" : "hint \"" + text.getHint() + "\"";
            System.out.println("  " + view.getClass().getSimpleName() + " " + name + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
