package com.garmevik.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garmevik.smartlock.activity.LoginActivity;
import com.garmevik.smartlock.activity.MainActivity;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.fragment.RecyclerViewItemEnabler;
import com.garmevik.smartlock.rest.RestApi;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.LockCloudServer;

/** Starts the stand-in server and drives the app's screens the way a user does. */
final class TestSupport {

    private static ActivityController<? extends Activity> shown;

    private TestSupport() {
    }

    /** The stand-in server, started once; the app's data store emptied for the next test. */
    static LockCloudServer server() {
        DataHolder data = DataHolder.getInstance();
        data.clearLocks();
        data.getLogList().clear();
        data.getAlertList().clear();
        data.getReqList().clear();
        return LockCloudServer.start();
    }

    /** Runs the main looper until the condition holds, for at most about 20 seconds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** One REST call to the stand-in, as the app sends it. */
    static JSONObject api(String subURL, String... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return new RestApi("POST", subURL, values).getAPICallResult();
    }

    /** Registers a phone account on the stand-in and returns its user id. */
    static int newAccount(String phone, String password) throws Exception {
        api("auth/obtain_verify_code_phone", "mode", "0", "phone", phone);
        JSONObject result = api("auth/register_phone", "phone", phone, "password", password,
                "verify_code", LockCloudServer.start().smsCode(phone));
        return result.getJSONObject("data").getInt("id");
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits until the activity starts the given screen, then creates and shows that screen. */
    static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shown = controller;
        return controller.get();
    }

    /** Recreates the screen next() showed last, as a rotation does, and returns the new one. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate() {
        shown.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return (T) shown.get();
    }

    /** Presses back on the screen next() showed last, which leaves it. */
    static void back() {
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
    }

    /** Sends the push client's broadcast, which the manifest's receiver hands to the notifiers. */
    static void push(String title, Object message) {
        Intent intent = new Intent("org.androidpn.client.SHOW_NOTIFICATION");
        intent.putExtra("NOTIFICATION_ID", "6");
        intent.putExtra("NOTIFICATION_API_KEY", "key6");
        intent.putExtra("NOTIFICATION_TITLE", title);
        intent.putExtra("NOTIFICATION_MESSAGE", message.toString());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the lock list has had its answer from the server since it last asked. */
    static boolean loaded(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        return ((RecyclerViewItemEnabler) list.getAdapter()).isAllItemsEnabled();
    }

    /** Signs in on the launcher screen and returns the lock list once it has loaded. */
    static MainActivity signIn(String phone, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone, phone);
        type(login, R.id.password, password);
        click(login, R.id.btn_login);
        MainActivity main = next(login, MainActivity.class);
        waitUntil(() -> loaded(main));
        return main;
    }
}
