/*
 * Exercises the per-lock screen: its log page, alert page, search panel and settings page. Each
 * test creates an account related to one lock with verification code 1234 through newLock, adds
 * logs and alerts on the test server with chosen dates, signs in and opens the first row of the
 * lock list. Pages are found by fragment class in LockActivity's fragment manager: index 0 for
 * logs, 1 for alerts, 2 for settings. They are refreshed by calling SwipeRefreshLayout's private
 * listener. Checks cover day headers, labels, face images and their SQLite cache, badges cleared
 * on open, pushed entries, a reply with an entry that cannot be parsed, refusals from the server,
 * search filters, saving settings and removing the lock.
 */
package com.garmevik.smartlock;

import static com.garmevik.smartlock.TestSupport.api;
import static com.garmevik.smartlock.TestSupport.back;
import static com.garmevik.smartlock.TestSupport.newAccount;
import static com.garmevik.smartlock.TestSupport.next;
import static com.garmevik.smartlock.TestSupport.push;
import static com.garmevik.smartlock.TestSupport.signIn;
import static com.garmevik.smartlock.TestSupport.type;
import static com.garmevik.smartlock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevik.smartlock.activity.LockActivity;
import com.garmevik.smartlock.activity.MainActivity;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.LogItem;
import com.garmevik.smartlock.fragment.AlertListFragment;
import com.garmevik.smartlock.fragment.LockSettingFragment;
import com.garmevik.smartlock.fragment.LogListFragment;
import com.garmevik.smartlock.utils.DBHelper;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.rey.material.widget.Slider;
import com.rey.material.widget.Spinner;
import com.sun.net.httpserver.HttpServer;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.LockCloudServer;

@RunWith(RobolectricTestRunner.class)
public class LockPagesTest {
    /**
     * One day in ms, 86,400,000. The "yesterday" dates are the current time minus this.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Set in setUp before each test and used to add records, logs, alerts and photos and to read
     * relations.
     */
    private LockCloudServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /** J10: first open loads the logs newest first by day, face images cached; pull adds newer ones. */
    @Test
    public void logsLoadWithFacesAndRefresh() throws Exception {
        String sn = "L510-0000-0000-1";
        newLock("13600000010", sn);
        Date now = new Date();
        Date yesterday = new Date(now.getTime() - DAY);
        server.addLog(sn, "alice", 0, 1, null, yesterday);
        server.addLog(sn, "bob", 0, 3, null, now);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 JPEG is served under face510.jpg. Only the third log added refers to it, so only
        // that row has a face to download.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.addPhoto("face510.jpg", jpeg.toByteArray());
        // The face log's server id is kept to check the SQLite cache and the reload later.
        int faceId = server.addLog(sn, "carol", 1, 1, "face510.jpg", now).getInt("id");

        MainActivity main = signIn("13600000010", "secret");
        // The log badge count is set to 2 before opening; the page must clear it, so the badge
        // ends invisible.
        DataHolder.getInstance().getLockList().get(0).log_count = 2;
        LockActivity lock = open(main);
        RecyclerView list = list(lock, 0);
        // Three rows are expected: two dated now and one dated yesterday.
        waitUntil(() -> list.getChildCount() == 3);
        System.gc(); // Picasso holds the face's target weakly while it downloads.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.txt_log_badge).getVisibility());

        // Of the two logs dated now, the one added later is on top, so order follows newest first.
        assertEquals("carol", text(list, 0, R.id.txt_title));
        assertEquals(lock.getString(R.string.today), text(list, 0, R.id.txt_date));
        assertEquals(lock.getString(R.string.face_open_lock), text(list, 0, R.id.txt_log_desc));
        assertEquals(lock.getColor(R.color.colorPrimary), face(list, 0).getBorderColor());
        assertEquals(R.drawable.ico_unlock, lockIcon(list, 0));
        // The second row shares its day with the first, so its day header is hidden; only the
        // first row of each day shows a section.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.layout_section).getVisibility());
        assertEquals(lock.getString(R.string.card_open_lock), text(list, 1, R.id.txt_log_desc));
        assertEquals(Color.RED, face(list, 1).getBorderColor());
        assertEquals(R.drawable.ico_lock, lockIcon(list, 1));
        // Days before today show a full date in the yyyy年MM月dd日 pattern instead of the "today"
        // label.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(yesterday), text(list, 2, R.id.txt_date));
        assertEquals(lock.getString(R.string.pass_open_lock), text(list, 2, R.id.txt_log_desc));
        // Waits until the face image is stored in DBHelper's "log" table under that log's id.
        waitUntil(() -> DBHelper.getInstance(lock).get("log", faceId).getCount() == 1);

        // This log is added after the first load, so the pull brings in just it (four rows). The
        // next pull finds nothing new and shows the no_sync_data toast.
        server.addLog(sn, "dave", 1, 7, "face510.jpg", now);
        pull(lock, 0);
        waitUntil(() -> list.getChildCount() == 4);
        assertEquals("dave", text(list, 0, R.id.txt_title));
        assertEquals(lock.getString(R.string.remote_open_lock), text(list, 0, R.id.txt_log_desc));
        pull(lock, 0);
        waitUntil(() -> lock.getString(R.string.no_sync_data).equals(ShadowToast.getTextOfLatestToast()));

        // A second load after a restart takes the face from the SQLite cache.
        TestSupport.server();
        // After TestSupport.server is called again, a new sign-in and open must load all four
        // logs. The face log must have its faceImage set.
        MainActivity again = signIn("13600000010", "secret");
        open(again);
        waitUntil(() -> DataHolder.getInstance().getLogList().size() == 4);
        for (LogItem log : DataHolder.getInstance().getLogList()) {
            if (log.id == faceId) {
                assertNotNull(log.faceImage);
            }
        }

        // Reopened with a pushed log's badge up, the page lists each log once, the new one first.
        back();
        // A log is pushed through TestSupport.push while the lock screen is closed. After
        // reopening and waiting for the badge to clear, the adapter must hold five items with the
        // pushed one first, so no log is listed twice.
        push("log", server.addLog(sn, "erin", 0, 5, null, new Date()));
        LockActivity reopened = open(again);
        waitUntil(() -> reopened.getLockItem().log_count == 0);
        assertEquals(5, list(reopened, 0).getAdapter().getItemCount());
        assertEquals("erin", text(list(reopened, 0), 0, R.id.txt_title));
    }

    /** J11: the alert page shows type labels by day, newest first; pull adds newer ones or the refusal. */
    @Test
    public void alertsLoadAndRefresh() throws Exception {
        String sn = "L511-0000-0000-1";
        // The user id is kept so the relation can be removed later to trigger a refusal.
        int user = newLock("13600000011", sn);
        Date now = new Date();
        Date yesterday = new Date(now.getTime() - DAY);
        server.addAlert(sn, 0, 20, null, yesterday);
        server.addAlert(sn, 4, 0, null, now);

        MainActivity main = signIn("13600000011", "secret");
        // The alert badge count is set to 1 before opening; opening must bring it back to 0.
        DataHolder.getInstance().getLockList().get(0).alert_count = 1;
        LockActivity lock = open(main);
        waitUntil(() -> lock.getLockItem().alert_count == 0);
        // Tapping the alert tab shows the alert page; its list is looked up only after that.
        lock.findViewById(R.id.tab_alert).performClick();
        RecyclerView list = list(lock, 1);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.txt_alert_badge).getVisibility());
        // The newest alert is on top with the today label. The older one below it shows its full
        // date.
        assertEquals(lock.getString(R.string.burglar_alarm), text(list, 0, R.id.txt_title));
        assertEquals(lock.getString(R.string.today), text(list, 0, R.id.txt_date));
        assertEquals(lock.getString(R.string.low_battery), text(list, 1, R.id.txt_title));
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(yesterday), text(list, 1, R.id.txt_date));

        server.addAlert(sn, 3, 0, null, now);
        pull(lock, 1);
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(lock.getString(R.string.deny_access), text(list, 0, R.id.txt_title));
        // The newly added alert shares today's header with the next row, so that row's section is
        // hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.layout_section).getVisibility());
        // The toast count is captured so the wait can detect a new toast even when its text equals
        // an earlier one.
        int toasts = ShadowToast.shownToastCount();
        pull(lock, 1);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(lock.getString(R.string.no_sync_data), ShadowToast.getTextOfLatestToast());

        // Reopened on the alert page with a pushed alert's badge up: each alert once, the new one first.
        back();
        // A pushed alert with the badge raised must show once after reopening, on top of the four.
        push("alert", server.addAlert(sn, 1, 0, null, new Date()));
        LockActivity again = open(main);
        waitUntil(() -> again.getLockItem().alert_count == 0);
        assertEquals(4, list(again, 1).getAdapter().getItemCount());
        assertEquals(again.getString(R.string.admin_login), text(list(again, 1), 0, R.id.txt_title));

        // An alert that does not parse is skipped: the ones after it show, and the tabs come back.
        HttpServer http = replying("{\"result\":\"success\",\"data\":[{\"id\":0},"
                + server.addAlert(sn, 2, 0, null, new Date()) + "]}");
        // The reply's data array holds an object with only id 0, followed by a real alert. The
        // count reaching five shows the bad entry was skipped and the real one added.
        try {
            pull(again, 1);
            waitUntil(() -> list(again, 1).getAdapter().getItemCount() == 5);
        } finally {
            http.stop(0);
            System.setProperty("smartlock.server", "127.0.0.1");
        }
        // The log tab must be enabled again after the refresh ends.
        assertTrue(again.findViewById(R.id.tab_log).isEnabled());

        // The relation is removed on the server side only. The next pull gets the "No such lock
        // for this user" refusal and must still leave the tabs enabled.
        api("lock_manage/remove_relation", "user_id", String.valueOf(user), "lock_id",
                String.valueOf(again.getLockId()));
        pull(again, 1);
        waitUntil(() -> "No such lock for this user".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.findViewById(R.id.tab_log).isEnabled());
    }

    /** J12: the search view filters logs by name, tags and dates, alerts by tags and dates. */
    @Test
    public void searchFiltersLogsAndAlerts() throws Exception {
        String sn = "L512-0000-0000-1";
        newLock("13600000012", sn);
        Date now = new Date();
        Date yesterday = new Date(now.getTime() - DAY);
        server.addLog(sn, "Alice", 0, 1, null, yesterday);
        server.addLog(sn, "bob", 0, 3, null, now);
        server.addLog(sn, "malik", 0, 5, null, now);
        server.addAlert(sn, 0, 10, null, yesterday);
        server.addAlert(sn, 4, 0, null, now);

        // The lock screen is opened and loaded once before it is recreated.
        RecyclerView loaded = list(open(signIn("13600000012", "secret")), 0);
        waitUntil(() -> loaded.getChildCount() == 3);
        // Recreated, as on a rotation, the screen searches the pages that it shows.
        LockActivity lock = TestSupport.recreate();
        // The recreated screen's log page must load its three rows before the search opens.
        RecyclerView logs = list(lock, 0);
        waitUntil(() -> logs.getChildCount() == 3);
        search(lock);
        // While search is open on the log page, the alert tab is disabled.
        assertFalse(lock.findViewById(R.id.tab_alert).isEnabled());
        // The query "ALI" leaves two of the three names, so the match ignores case and can fall
        // inside a name.
        type(lock, R.id.edit_search, "ALI");
        waitUntil(() -> logs.getChildCount() == 2);
        // Adding the key_open_lock tag narrows the two matches to one.
        tag(lock, R.string.key_open_lock).performClick();
        waitUntil(() -> logs.getChildCount() == 1);
        assertEquals("Alice", text(logs, 0, R.id.txt_title));
        // Clearing the text keeps the tag filter, which leaves two rows.
        type(lock, R.id.edit_search, "");
        waitUntil(() -> logs.getChildCount() == 2);
        MaterialCalendarView calendar = (MaterialCalendarView) lock.findViewById(R.id.calendar);
        // A range from today to tomorrow drops the log from yesterday, leaving one row.
        calendar.selectRange(CalendarDay.from(now), CalendarDay.from(new Date(now.getTime() + DAY)));
        waitUntil(() -> logs.getChildCount() == 1);
        assertEquals("bob", text(logs, 0, R.id.txt_title));
        // The open_fail tag together with the active filters leaves no rows.
        tag(lock, R.string.open_fail).performClick();
        waitUntil(() -> logs.getChildCount() == 0);
        // Closing the search clears every filter, so all three logs come back and the alert tab is
        // enabled again.
        lock.findViewById(R.id.btn_search_close).performClick();
        waitUntil(() -> logs.getChildCount() == 3);
        assertTrue(lock.findViewById(R.id.tab_alert).isEnabled());

        lock.findViewById(R.id.tab_alert).performClick();
        RecyclerView alerts = list(lock, 1);
        waitUntil(() -> alerts.getChildCount() == 2);
        search(lock);
        // Opening the search on the alert page leaves one of the two alerts; the burglar_alarm tag
        // then hides that one too.
        waitUntil(() -> alerts.getChildCount() == 1);
        tag(lock, R.string.burglar_alarm).performClick();
        waitUntil(() -> alerts.getChildCount() == 0);
        // Closing restores both alerts.
        lock.findViewById(R.id.btn_search_close).performClick();
        waitUntil(() -> alerts.getChildCount() == 2);
    }

    /** J13: name, ringtone and volume go to the server, the timeout stays on the phone; remove asks. */
    @Test
    public void settingsSaveAndRemove() throws Exception {
        String sn = "L513-0000-0000-1";
        int user = newLock("13600000013", sn);
        LockActivity lock = open(signIn("13600000013", "secret"));
        View page = settings(lock);
        page.findViewById(R.id.btn_edit).performClick();
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A 21-character name leaves the confirm button disabled.
        rename.getInputEditText().setText("012345678901234567890");
        assertFalse(rename.getActionButton(DialogAction.POSITIVE).isEnabled());
        rename.getInputEditText().setText("Front door");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        ((Spinner) page.findViewById(R.id.spn_ringtone)).setSelection(1);
        ((Slider) page.findViewById(R.id.sl_volume)).setValue(8, false);
        ((Slider) page.findViewById(R.id.sl_timeout)).setValue(45, false);

        // Removing the relation before the first save makes that save fail with the refusal toast.
        // The title must keep the old "Door " + serial name.
        api("lock_manage/remove_relation", "user_id", String.valueOf(user), "lock_id",
                String.valueOf(lock.getLockId()));
        save(lock);
        waitUntil(() -> "No such lock for this user".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Door " + sn, title(lock));
        // Once the relation is created again, the save succeeds. The server must hold the new
        // name, ringtone 1 and volume 8.
        relate(user, sn);
        save(lock);
        waitUntil(() -> lock.getString(R.string.successfully_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Front door", title(lock));
        JSONObject saved = server.relations(user).getJSONObject(0);
        assertEquals("Front door", saved.getString("lock_name"));
        assertEquals(1, saved.getInt("ringtone"));
        assertEquals(8, saved.getInt("volume"));

        // After TestSupport.server is called again and the user signs in anew, the timeout slider
        // shows 45; that value is not among the fields checked on the server.
        TestSupport.server();
        LockActivity again = open(signIn("13600000013", "secret"));
        page = settings(again);
        assertEquals(45, ((Slider) page.findViewById(R.id.sl_timeout)).getValue());
        // The close button only asks first: the relation still exists until the dialog's positive
        // button is pressed.
        page.findViewById(R.id.btn_close).performClick();
        assertEquals(1, server.relations(user).length());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(again::isFinishing);
        assertEquals(0, server.relations(user).length());
        // Confirming removes the relation on the server, finishes the screen and empties
        // DataHolder's lock list.
        assertTrue(DataHolder.getInstance().getLockList().isEmpty());
    }

    /** A new account with the lock of that serial; returns the user id. */
    private int newLock(String phone, String sn) throws Exception {
        // Every account here uses the password "secret". The lock record uses code 1234, matching
        // relate.
        int user = newAccount(phone, "secret");
        server.addLockRecord(sn, "1234", true);
        relate(user, sn);
        return user;
    }

    /**
     * The relation names the lock "Door " + serial, with ringtone 0 and volume 5.
     * settingsSaveAndRemove checks this title after a refused save.
     */
    private static void relate(int user, String sn) {
        api("lock_manage/create_relation", "user_id", String.valueOf(user), "lock_name", "Door " + sn,
                "lock_sn", sn, "verification_code", "1234", "ringtone", "0", "volume", "5");
    }

    /** A server on another port that answers every call with the reply; the app is pointed at it. */
    private static HttpServer replying(String reply) throws Exception {
        // Port 0 lets the system pick a free port. The app is pointed at it through the
        // smartlock.server property, so the caller must stop the server and reset the property.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Every path gets the same body with status 200 and an exact content length.
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        System.setProperty("smartlock.server", "127.0.0.1:" + http.getAddress().getPort());
        return http;
    }

    private static LockActivity open(MainActivity main) throws Exception {
        ((RecyclerView) main.findViewById(R.id.list)).getChildAt(0).performClick();
        return next(main, LockActivity.class);
    }

    private static RecyclerView list(LockActivity lock, int page) {
        return (RecyclerView) page(lock, page).findViewById(R.id.list);
    }

    private static View page(LockActivity lock, int page) {
        // The page index picks the fragment class: 0 logs, 1 alerts, 2 settings. An index outside
        // 0 to 2 throws ArrayIndexOutOfBoundsException.
        Class<?> kind = new Class<?>[] {LogListFragment.class, AlertListFragment.class,
                LockSettingFragment.class}[page];
        for (Fragment fragment : lock.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // Returns null when no fragment of that class has been added yet.
        return null;
    }

    /**
     * Unlike the main list's pull, this does not wait for the load. Callers wait on row counts or
     * toasts instead.
     */
    private static void pull(LockActivity lock, int page) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page(lock, page))).onRefresh();
    }

    private static void search(LockActivity lock) {
        ((Toolbar) lock.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
    }

    private static void save(LockActivity lock) {
        ((Toolbar) lock.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
    }

    private static CheckBox tag(LockActivity lock, int name) {
        ViewGroup tags = (ViewGroup) lock.findViewById(R.id.tag_group);
        // The loop has no bound. If no tag's text matches, getChildAt past the end returns null
        // and the call on it throws, which fails the test.
        for (int i = 0; ; i++) {
            if (((CheckBox) tags.getChildAt(i)).getText().equals(lock.getString(name))) {
                return (CheckBox) tags.getChildAt(i);
            }
        }
    }

    private static View settings(LockActivity lock) throws Exception {
        lock.findViewById(R.id.tab_setting).performClick();
        // Waits until all three page fragments exist, so the settings page lookup does not return
        // null.
        waitUntil(() -> lock.getSupportFragmentManager().getFragments().size() == 3);
        return page(lock, 2);
    }

    private static String title(LockActivity lock) {
        return ((TextView) lock.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static CircleImageView face(RecyclerView list, int row) {
        return (CircleImageView) list.getChildAt(row).findViewById(R.id.img_face);
    }

    private static int lockIcon(RecyclerView list, int row) {
        ImageView icon = (ImageView) list.getChildAt(row).findViewById(R.id.img_lock);
        // Robolectric's shadow reports the resource id the drawable was created from, so it can be
        // compared with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
