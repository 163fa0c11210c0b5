/*
 * Drives the app's push handling end to end under Robolectric. Each test seeds the LockCloudServer
 * with locks, logs, alerts or requests and sends the message through TestSupport.push, which
 * broadcasts it and idles the main looper. It then checks what reached the screen in front, the
 * notification manager, the toasts or DataHolder. The helpers below sign in a user who owns locks,
 * capture the one notification a push posts, read which activity a notification opens, and confirm
 * MaterialDialog prompts.
 */
package com.garmevik.smartlock;

import static com.garmevik.smartlock.TestSupport.api;
import static com.garmevik.smartlock.TestSupport.click;
import static com.garmevik.smartlock.TestSupport.newAccount;
import static com.garmevik.smartlock.TestSupport.next;
import static com.garmevik.smartlock.TestSupport.push;
import static com.garmevik.smartlock.TestSupport.signIn;
import static com.garmevik.smartlock.TestSupport.type;
import static com.garmevik.smartlock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevik.smartlock.activity.AddDeviceActivity;
import com.garmevik.smartlock.activity.AddLockActivity;
import com.garmevik.smartlock.activity.LockActivity;
import com.garmevik.smartlock.activity.LoginActivity;
import com.garmevik.smartlock.activity.MainActivity;
import com.garmevik.smartlock.activity.RequestActivity;
import com.garmevik.smartlock.data.DataHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import standin.LockCloudServer;

/** J14-J16: pushes sent as the push client's broadcast, and unlock requests answered. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Obtained in setUp from TestSupport.server(), which also clears DataHolder's locks, logs,
     * alerts and requests. Counts such as the request list size therefore start from zero in each
     * test.
     */
    private LockCloudServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /** J14: badge + 1 and the list in front refreshed, a snackbar elsewhere, else a notification. */
    @Test
    public void logAndAlertPushesReachTheScreenInFront() throws Exception {
        String sn = "L6AA-0000-0014-1";
        MainActivity main = userWithLocks("13500000014", sn);
        RecyclerView locks = (RecyclerView) main.findViewById(R.id.list);

        // With the lock list in front, a log push must raise the first row's badge to "1". The
        // badge is polled with waitUntil, which gives up after about 20 seconds.
        push("log", server.addLog(sn, "Anna", 0, 1, null, new Date()));
        waitUntil(() -> "1".equals(text(locks.getChildAt(0), R.id.txt_badge)));

        // Opening the lock shows its log list, which already holds the log pushed above; a second
        // push while this screen is in front must grow it to two rows.
        locks.getChildAt(0).performClick();
        LockActivity lock = next(main, LockActivity.class);
        RecyclerView logs = (RecyclerView) lock.findViewById(R.id.list);
        waitUntil(() -> logs.getAdapter().getItemCount() == 1);
        push("log", server.addLog(sn, "Ben", 0, 4, null, new Date()));
        waitUntil(() -> logs.getAdapter().getItemCount() == 2);

        // With a screen in front that has no list of its own, an alert push shows the
        // arrived_alert snackbar instead. It still raises the first lock's alert_count to 1.
        Activity other = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        push("alert", server.addAlert(sn, 0, 10, "", new Date()));
        assertEquals(other.getString(R.string.arrived_alert), text(other.getWindow().getDecorView(),
                R.id.snackbar_text));
        assertEquals(1, DataHolder.getInstance().getLockList().get(0).alert_count);

        // Building and pausing another AddDeviceActivity leaves no resumed screen, so this push
        // must be posted as a notification. With an empty user name the title is only the
        // bracketed lock name "[Door 1]", and because the user is signed in, tapping it opens
        // MainActivity.
        Robolectric.buildActivity(AddDeviceActivity.class).setup().pause();
        Notification posted = notified("log", server.addLog(sn, "", 0, 3, null, new Date()));
        assertEquals("[Door 1]", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_card, posted.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), opens(posted));
    }

    /** Signed out, notifications open sign-in; icons, titles and the switches; no JSON, no post. */
    @Test
    public void notificationsFollowSignInStateAndSwitches() throws Exception {
        String sn = "L6AA-0000-0018-1";
        // Only LoginActivity is built here and no one signs in, so every notification below must
        // open sign-in rather than the lock list.
        server.addLockRecord(sn, "1234", true);
        Robolectric.buildActivity(LoginActivity.class).setup();

        // Rows of a user name and two numbers passed to addLog. Names longer than ten characters
        // are cut to ten plus "...", so "Christopher" becomes "Christophe...". The lock has no
        // user-given name here, so the serial is cut the same way to "L6AA-0000-...". An empty
        // name drops the "name - " prefix.
        Object[][] logs = {{"", 0, 0}, {"Christopher", 0, 5}, {"Dan", 1, 7}};
        String[] titles = {"[L6AA-0000-...] ❌", "Christophe... - [L6AA-0000-...]", "Dan - [L6AA-0000-...]"};
        // The three rows must give the pin, lock and face icons in that order.
        int[] icons = {R.drawable.ic_pin, R.drawable.ic_lock, R.drawable.ic_face};
        for (int i = 0; i < 3; i++) {
            Notification posted = notified("log", server.addLog(sn, (String) logs[i][0], (int) logs[i][1],
                    (int) logs[i][2], null, new Date()));
            assertEquals(titles[i], posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(icons[i], posted.getSmallIcon().getResId());
            assertEquals(LoginActivity.class.getName(), opens(posted));
        }
        // This alert must be titled "Burglar alarm" with the alert icon, and must open sign-in as
        // well.
        Notification alert = notified("alert", server.addAlert(sn, 4, 0, "", new Date()));
        assertEquals("Burglar alarm - [L6AA-0000-...]", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_alert, alert.getSmallIcon().getResId());
        assertEquals(LoginActivity.class.getName(), opens(alert));
        // A message that is not JSON posts nothing, so notified returns null.
        assertNull(notified("log", "no json"));

        // These switches live in the client_preferences file. With SETTINGS_TOAST_ENABLED set, the
        // raw message text is toasted as well as notified.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("SETTINGS_TOAST_ENABLED", true).commit();
        String message = server.addAlert(sn, 0, 5, "", new Date()).toString();
        assertNotNull(notified("alert", message));
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        // With SETTINGS_NOTIFICATION_ENABLED off, neither alerts nor requests post anything. No
        // further toast appears either: the count stays at the single toast from above.
        prefs.edit().putBoolean("SETTINGS_NOTIFICATION_ENABLED", false).commit();
        assertNull(notified("alert", server.addAlert(sn, 0, 5, "", new Date())));
        assertNull(notified("req", server.addRequest(sn, "none.jpg", new Date())));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** J15: a request (here for a lock just added) opens the request screen, adds a page, or notifies. */
    @Test
    public void requestPushOpensRequestScreenAddsPageOrNotifies() throws Exception {
        // Locks 2 and 3 belong to the signed-in user. Lock 1 is only registered on the server and
        // is then added through AddLockActivity's form, so the first request is for a lock added
        // during the test.
        String[] sns = {"L6AA-0000-0015-1", "L6AA-0000-0015-2", "L6AA-0000-0015-3"};
        userWithLocks("13500000015", sns[1], sns[2]);
        server.addLockRecord(sns[0], "1234", true);
        AddLockActivity add = Robolectric.buildActivity(AddLockActivity.class).setup().get();
        type(add, R.id.edit_name, "Door 1");
        type(add, R.id.edit_sn, sns[0]);
        type(add, R.id.edit_verify_code, "1234");
        // Saving goes through the menu item. The activity finishes only after the save completes,
        // which waitUntil polls for.
        shadowOf(add).clickMenuItem(R.id.action_save);
        waitUntil(add::isFinishing);

        // The first request opens RequestActivity. next() checks the start recorded on add and
        // builds that screen.
        push("req", server.addRequest(sns[0], "none.jpg", new Date()));
        RequestActivity request = next(add, RequestActivity.class);
        // A second request while the request screen is in front adds a page instead of another
        // screen. The pager then holds two pages, moves to the new one at index 1, and the title
        // reads "Request(2/2)".
        push("req", server.addRequest(sns[1], "none.jpg", new Date()));
        ViewPager pager = (ViewPager) request.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Request(2/2)", text(request.getWindow().getDecorView(), R.id.toolbar_title));
        // Recreated, as on a rotation, each page still shows its own request.
        TestSupport.recreate();
        // page() reads each request's fragment view from DataHolder, so these checks look at the
        // recreated fragments. Their names end with Door 1 and Door 2.
        assertTrue(text(page(0), R.id.txt_name).endsWith("Door 1"));
        assertTrue(text(page(1), R.id.txt_name).endsWith("Door 2"));

        // With no resumed screen again, the third request becomes a notification that opens
        // RequestActivity. DataHolder still keeps all three requests.
        Robolectric.buildActivity(AddDeviceActivity.class).setup().pause();
        Notification posted = notified("req", server.addRequest(sns[2], "none.jpg", new Date()));
        assertEquals("Request - [Door 3]", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_req, posted.getSmallIcon().getResId());
        assertEquals(RequestActivity.class.getName(), opens(posted));
        assertEquals(3, DataHolder.getInstance().getReqList().size());
    }

    /** J16: online lock, face photo hashed, agree unlocks, the log push shows it, back dismisses all. */
    @Test
    public void agreeUnlocksThroughLockServiceAndShowsResult() throws Exception {
        String sn = "L6AA-0000-0016-1";
        MainActivity main = userWithLocks("13500000016", sn);
        // A 6x6 JPEG stored under face16.jpg lets faceLoaded tell the downloaded photo from the
        // placeholder by its width.
        server.addPhoto("face16.jpg", jpeg());
        push("req", server.addRequest(sn, "face16.jpg", new Date()));
        RequestActivity request = next(main, RequestActivity.class);
        View page = request.getWindow().getDecorView();
        // Both the online state and the photo are awaited before agree is pressed.
        waitUntil(() -> request.getString(R.string.lock_state_online).equals(text(page, R.id.txt_desc)));
        waitUntil(() -> faceLoaded(page));

        // Agree sends the unlock, and the resulting log is polled on the server with lastLog.
        // Pushing that log back must show layout_log and leave the agree button disabled.
        click(request, R.id.btn_agree);
        waitUntil(() -> server.lastLog(sn) != null);
        push("log", server.lastLog(sn));
        waitUntil(() -> request.findViewById(R.id.layout_log).getVisibility() == View.VISIBLE);
        assertFalse(request.findViewById(R.id.btn_agree).isEnabled());

        // Back raises a MaterialDialog. confirm() presses its positive button and idles, after
        // which the screen finishes and the request list is empty.
        request.onBackPressed();
        confirm();
        assertTrue(request.isFinishing());
        assertTrue(DataHolder.getInstance().getReqList().isEmpty());
    }

    /** J16 errors: expired and offline refuse agree, retry reconnects, the service's refusal shows. */
    @Test
    public void agreeRefusedWhenExpiredOrOfflineAndRetryReconnects() throws Exception {
        String a = "L6AA-0000-0017-1";
        String b = "L6AA-0000-0017-2";
        MainActivity main = userWithLocks("13500000017", a, b);
        // Lock b is marked offline on the server before its request arrives.
        server.setOnline(b, false);
        server.addPhoto("face17.jpg", jpeg());
        // This request is dated 11 minutes in the past. Its page must show the expired text, and
        // agree must be refused with the request_expired toast.
        push("req", server.addRequest(a, "face17.jpg", new Date(new Date().getTime() - 11 * 60 * 1000)));
        RequestActivity request = next(main, RequestActivity.class);
        push("req", server.addRequest(b, "face17.jpg", new Date()));
        ViewPager pager = (ViewPager) request.findViewById(R.id.container);

        waitUntil(() -> request.getString(R.string.expired).equals(text(page(0), R.id.txt_timeout)));
        page(0).findViewById(R.id.btn_agree).performClick();
        assertEquals(request.getString(R.string.request_expired), ShadowToast.getTextOfLatestToast());

        // The offline lock's page shows lock_state_offline, and agree is refused locally with
        // lock_must_online.
        waitUntil(() -> request.getString(R.string.lock_state_offline).equals(text(page(1), R.id.txt_desc)));
        page(1).findViewById(R.id.btn_agree).performClick();
        assertEquals(request.getString(R.string.lock_must_online), ShadowToast.getTextOfLatestToast());

        // With b online again, the toolbar's retry item must be visible. Running it makes page 1
        // show the online state.
        server.setOnline(b, true);
        Toolbar toolbar = (Toolbar) request.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_retry).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_retry, 0);
        waitUntil(() -> request.getString(R.string.lock_state_online).equals(text(page(1), R.id.txt_desc)));

        waitUntil(() -> faceLoaded(page(1)));
        // Lock b is taken offline only after page 1 showed online, so agree gets past the local
        // check. The refusal then comes back as the toast text "Lock is offline", which is awaited
        // rather than asserted at once.
        server.setOnline(b, false);
        page(1).findViewById(R.id.btn_agree).performClick();
        waitUntil(() -> "Lock is offline".equals(ShadowToast.getTextOfLatestToast()));

        // Disagreeing on the expired page removes it, leaving one page titled "Request(1/1)" whose
        // child is Door 2's. Disagreeing on that last page does not finish the screen until the
        // dialog is confirmed.
        pager.setCurrentItem(0);
        page(0).findViewById(R.id.btn_disagree).performClick();
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Request(1/1)", text(request.getWindow().getDecorView(), R.id.toolbar_title));
        assertTrue(text(pager.getChildAt(0), R.id.txt_name).endsWith("Door 2"));
        pager.getChildAt(0).findViewById(R.id.btn_disagree).performClick();
        assertFalse(request.isFinishing());
        confirm();
        assertTrue(request.isFinishing());
    }

    /** The view of the request screen's page i. */
    private static View page(int i) {
        // Index i is the request's position in DataHolder's list, not in the pager. The result is
        // null while the fragment has no view.
        return DataHolder.getInstance().getReqList().get(i).fragment.getView();
    }

    /** A user signed in on the lock list, owning the given locks (online), named "Door" + last digit. */
    private MainActivity userWithLocks(String phone, String... sns) throws Exception {
        // newAccount registers the phone and returns its user id. Each lock is stored on the
        // server as online with code 1234, then bound to the user under "Door " plus the serial's
        // character at index 15; for example, "L6AA-0000-0014-1" gives "Door 1".
        String user = String.valueOf(newAccount(phone, "secret6"));
        for (String sn : sns) {
            server.addLockRecord(sn, "1234", true);
            api("lock_manage/create_relation", "user_id", user, "lock_sn", sn, "verification_code", "1234",
                    "lock_name", "Door " + sn.charAt(15), "ringtone", "1", "volume", "5");
        }
        // signIn returns only after the lock list has loaded.
        return signIn(phone, "secret6");
    }

    /** Pushes with no notification up and returns the one the push posted, or null. */
    private static Notification notified(String title, Object message) {
        // Robolectric's shadow keeps every posted notification, so cancelling all first makes the
        // returned one the notification this push posted. Null means the push posted nothing.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        push(title, message);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /**
     * Gives the class name of the activity the notification's content PendingIntent would start,
     * read from Robolectric's saved intent.
     */
    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /**
     * A missing root or view gives null instead of throwing, so waitUntil conditions can poll
     * before the view exists.
     */
    private static String text(View root, int id) {
        View view = root == null ? null : root.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Idling after the click lets the dialog's handler run on the main looper before the caller
     * checks isFinishing.
     */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the page shows the downloaded 6x6 face photo instead of its placeholder. */
    private static boolean faceLoaded(View page) {
        ImageView face = (ImageView) page.findViewById(R.id.img_face);
        return face.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 6;
    }

    /**
     * Encodes a 6x6 RGB image as JPEG with ImageIO; its width is what faceLoaded checks.
     */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
