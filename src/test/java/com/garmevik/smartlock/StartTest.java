/*
 * Checks start-up through the manifest's launch intent. A phone is stored under registration_email
 * in the home_guard preferences. The launcher must be LoginActivity, show that phone prefilled
 * once built, and log at least one line under the androidpn_ServiceManager tag.
 */
package com.garmevik.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.garmevik.smartlock.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** J1: the manifest's launcher opens sign-in, starts the push client and fills the last phone. */
    @Test
    public void launcherOpensSignInWithLastPhone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The preference is written before the activity is built, so the value is already there
        // when the screen starts.
        context.getSharedPreferences("home_guard", Context.MODE_PRIVATE).edit()
                .putString("registration_email", "13800000001").commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(LoginActivity.class, launcher);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals("13800000001", ((EditText) activity.findViewById(R.id.phone)).getText().toString());
        assertFalse(ShadowLog.getLogsForTag("androidpn_ServiceManager").isEmpty());
    }
}
