/*
 * Exercises the main screen's lock list and the screens it leads to, against the test server that
 * setUp stores in `server` before each test. Tests set up accounts and lock-to-user relations
 * through server API calls, sign in, and then check rows, badges, refresh, navigation, the drawer,
 * sign-out, the add-device and add-lock screens, field checks with their toasts, and the QR
 * scanner. Pull to refresh is triggered by calling the SwipeRefreshLayout's private listener
 * through reflection. Row text is read from the RecyclerView only after its child count matches
 * the adapter's. Scanner results come from running ScanActivity on synthetic preview frames that
 * hold a ZXing-encoded QR code.
 */
package com.garmevik.smartlock;

import static com.garmevik.smartlock.TestSupport.api;
import static com.garmevik.smartlock.TestSupport.click;
import static com.garmevik.smartlock.TestSupport.loaded;
import static com.garmevik.smartlock.TestSupport.newAccount;
import static com.garmevik.smartlock.TestSupport.next;
import static com.garmevik.smartlock.TestSupport.signIn;
import static com.garmevik.smartlock.TestSupport.type;
import static com.garmevik.smartlock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmevik.smartlock.activity.AddDeviceActivity;
import com.garmevik.smartlock.activity.AddGatewayActivity;
import com.garmevik.smartlock.activity.AddLockActivity;
import com.garmevik.smartlock.activity.LockActivity;
import com.garmevik.smartlock.activity.LoginActivity;
import com.garmevik.smartlock.activity.MainActivity;
import com.garmevik.smartlock.activity.RequestActivity;
import com.garmevik.smartlock.activity.ScanActivity;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.ReqItem;
import com.garmevik.smartlock.rest.RestManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rey.material.widget.Slider;
import com.rey.material.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LockCloudServer;

@RunWith(RobolectricTestRunner.class)
public class LockListTest {
    private LockCloudServer server;

    @Before
    public void setUp() {
        // Each test gets the server as TestSupport.server returns it. The test methods use it to
        // add lock records and read relations.
        server = TestSupport.server();
    }

    /** J5: the user's locks listed, badge, pull to refresh, a tap opens the lock, back twice leaves. */
    @Test
    public void lockListShowsRefreshesOpensAndExits() throws Exception {
        int user = newAccount("13700000001", "secret41");
        // One lock is related before sign-in, so the first load lists it.
        relate(user, "L401-0000-0000-1", "Front door");
        MainActivity main = signIn("13700000001", "secret41");
        assertEquals(Arrays.asList("Front door"), names(main));
        // With a lock listed, the add button is invisible; addButtonOffersGateway checks the
        // visible case with no locks.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fab).getVisibility());

        // Badge counters are keyed by the lock's id from DataHolder, not by its serial.
        int id = DataHolder.getInstance().getLockList().get(0).id;
        DataHolder.getInstance().incLogBadgeNumber(id);
        DataHolder.getInstance().incAlertBadgeNumber(id);
        DataHolder.getInstance().incAlertBadgeNumber(id);
        // The second lock is related after the first load, so only the refresh below can bring it
        // into the list.
        relate(user, "L401-0000-0000-2", "Back door");
        pull(main);
        assertEquals(Arrays.asList("Front door", "Back door"), names(main));
        // One log increment plus two alert increments give a shown total of 3. The second lock has
        // no increments, so its badge is hidden.
        assertEquals("3", cell(main, 0, R.id.txt_badge).getText().toString());
        assertEquals(View.INVISIBLE, cell(main, 1, R.id.txt_badge).getVisibility());

        ((View) cell(main, 1, R.id.txt_name).getParent()).performClick();
        // The click went to the name's parent, the row view. The opened LockActivity must get that
        // row's id in lock_id; the default of -1 makes a missing extra fail.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(DataHolder.getInstance().getLockList().get(1).id, open.getIntExtra("lock_id", -1));

        // Two backs 400 ms apart must leave exactly two toasts and the screen still open. The
        // third back, sent at once, must finish the activity.
        main.onBackPressed();
        Thread.sleep(400);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.message_exit_program), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** J5: drawer opens the scanner, a queued request opens after a load, refusal, sign-out. */
    @Test
    public void lockListDrawerRequestsRefusalAndSignOut() throws Exception {
        newAccount("13700000002", "secret42");
        // Signs in through the login screen by hand rather than with signIn, so `login` is kept
        // and can be resumed after sign-out.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone, "13700000002");
        type(login, R.id.password, "secret42");
        click(login, R.id.btn_login);
        MainActivity main = next(login, MainActivity.class);
        waitUntil(() -> loaded(main));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_camera, 0);
        // The drawer's camera item must start the scanner.
        assertEquals(ScanActivity.class.getName(), startedName(main));

        // An empty request is queued and the user id is set to one the server does not know
        // (999999). The refresh then fails with the server's "No such user" toast, yet the queued
        // request still opens RequestActivity.
        DataHolder.getInstance().addReq(new ReqItem());
        RestManager.getInstance().setUserId(999999);
        pull(main);
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertEquals(RequestActivity.class.getName(), startedName(main));

        // Clicks every ImageButton among the toolbar's touchables. After that, main must be
        // finishing.
        for (View view : main.findViewById(R.id.toolbar).getTouchables()) {
            if (view instanceof ImageButton) {
                view.performClick();
            }
        }
        assertTrue(main.isFinishing());
        // The kept login screen is resumed explicitly before the session check, which expects no
        // authenticated user.
        new Instrumentation().callActivityOnResume(login);
        assertFalse(RestManager.getInstance().isAuthenticated());
    }

    /** J6: the add button shows while there are no locks and leads to the gateway choice too. */
    @Test
    public void addButtonOffersGateway() throws Exception {
        newAccount("13700000003", "secret43");
        MainActivity main = signIn("13700000003", "secret43");
        // With no locks, the add button is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        click(main, R.id.fab);
        AddDeviceActivity device = next(main, AddDeviceActivity.class);
        click(device, R.id.btn_add_gateway);
        assertEquals(AddGatewayActivity.class.getName(), startedName(device));
        // The chooser finishes itself once it has started the gateway screen.
        assertTrue(device.isFinishing());
    }

    /** J7 (and J6 by the menu): a lock of the maker's records joins the list and the server. */
    @Test
    public void addLockJoinsListAndServer() throws Exception {
        int user = newAccount("13700000004", "secret44");
        // The lock is in the maker's records with code 4404 but is not related to the user. Only
        // the add flow can create the relation.
        server.addLockRecord("L404-0000-0000-1", "4404", true);
        MainActivity main = signIn("13700000004", "secret44");
        // Reaches the chooser through the toolbar's add menu item instead of the button.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        AddDeviceActivity device = next(main, AddDeviceActivity.class);
        click(device, R.id.btn_add_lock);
        AddLockActivity add = next(device, AddLockActivity.class);

        ((Slider) add.findViewById(R.id.sl_volume)).setValue(7, false);
        ((Spinner) add.findViewById(R.id.spn_ringtone)).setSelection(1);
        // Volume 7 and ringtone index 1 are set before saving and must show up on the server's
        // relation record.
        save(add, "Garage", "L404-0000-0000-1", "4404");
        waitUntil(add::isFinishing);

        // Resuming main by hand makes it list the new lock before the names are read.
        new Instrumentation().callActivityOnResume(main);
        assertEquals(Arrays.asList("Garage"), names(main));
        JSONObject onServer = server.relations(user).getJSONObject(0);
        assertEquals("Garage", onServer.getString("lock_name"));
        assertEquals(7, onServer.getInt("volume"));
        assertEquals(1, onServer.getInt("ringtone"));
    }

    @Test
    public void addLockChecksFieldsListAndServer() throws Exception {
        int user = newAccount("13700000005", "secret45");
        relate(user, "L405-0000-0000-1", "Front door");
        server.addLockRecord("L405-0000-0000-2", "4452", true);
        signIn("13700000005", "secret45");
        AddLockActivity add = Robolectric.buildActivity(AddLockActivity.class).setup().get();

        // Each case breaks one rule and expects its own toast: an empty name, a serial with a
        // lowercase first letter, a three-digit code, and the serial of a lock this user already
        // has.
        String[][] cases = { // name, serial, code, toast
                {"", "L405-0000-0000-2", "4452", add.getString(R.string.input_lock_name)},
                {"Garage", "l405-0000-0000-2", "4452", add.getString(R.string.error_invalid_lock_sn)},
                {"Garage", "L405-0000-0000-2", "445", add.getString(R.string.error_invalid_verify_code)},
                {"Garage", "L405-0000-0000-1", "4451", add.getString(R.string.error_lock_sn_exists)}};
        for (String[] c : cases) {
            save(add, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // These values pass the local checks, but the server refuses code 0000. The screen stays
        // open and the user still has only the one earlier relation.
        save(add, "Garage", "L405-0000-0000-2", "0000");
        waitUntil(() -> "Wrong verification code for this lock".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(1, server.relations(user).length());
    }

    /** J8: a QR code in a preview frame comes back as scan_result; only a serial fills the field. */
    @Test
    public void scanFillsSerialAndRejectsOtherText() throws Exception {
        // The add screen is built with no sign-in; this test only needs the scan round trip.
        AddLockActivity add = Robolectric.buildActivity(AddLockActivity.class).setup().get();
        click(add, R.id.btn_scan);
        // The scanner is started for a result, so its result is later handed back through
        // receiveResult with this same intent.
        Intent scanIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());

        shadowOf(add).receiveResult(scanIntent, Activity.RESULT_OK, scan(scanIntent, "L406-0000-0000-1"));
        assertEquals("L406-0000-0000-1", ((EditText) add.findViewById(R.id.edit_sn)).getText().toString());

        // Text not shaped like a serial is refused with the invalid-serial toast, and the field
        // keeps the previous serial.
        shadowOf(add).receiveResult(scanIntent, Activity.RESULT_OK, scan(scanIntent, "hello"));
        assertEquals(add.getString(R.string.error_invalid_lock_sn), ShadowToast.getTextOfLatestToast());
        assertEquals("L406-0000-0000-1", ((EditText) add.findViewById(R.id.edit_sn)).getText().toString());
    }

    /** Runs the scanner, hands it a blank frame and then one with a QR code of the text. */
    private Intent scan(Intent intent, String text) throws Exception {
        // The scanner's camera is read from its private mCamera field so the test can feed preview
        // frames to its callback.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        Field field = ScanActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is sized for NV21: width*height luma bytes plus half that for chroma. A
        // 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // An all-white frame holds no code, so the scanner must stay open.
        Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scan.isFinishing());

        // The square code fits the shorter side of the preview.
        int side = Math.min(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Only the luma plane is written, row by row with stride width. Dark modules
                // become 0 and light ones 255; the chroma bytes stay at 255.
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // A decoded code finishes the scanner. Its result intent is returned so the caller can
        // deliver it to AddLockActivity.
        assertTrue(scan.isFinishing());
        return shadowOf(scan).getResultIntent();
    }

    /** A lock in the maker's records, related to the user on the server side. */
    private void relate(int user, String sn, String name) {
        // The verification code is "4" followed by characters 1 to 3 of the serial:
        // "L401-0000-0000-1" gives "4401". The same code goes into the record and the relation
        // request, so they match.
        server.addLockRecord(sn, "4" + sn.substring(1, 4), true);
        api("lock_manage/create_relation", "user_id", String.valueOf(user), "lock_name", name,
                "lock_sn", sn, "verification_code", "4" + sn.substring(1, 4), "ringtone", "0", "volume", "5");
    }

    /**
     * Fills all three fields, then presses the save menu item. Callers check the resulting toast
     * or finish.
     */
    private static void save(AddLockActivity add, String name, String sn, String code) {
        type(add, R.id.edit_name, name);
        type(add, R.id.edit_sn, sn);
        type(add, R.id.edit_verify_code, code);
        shadowOf(add).clickMenuItem(R.id.action_save);
    }

    /** A pull as the layout reports it (Robolectric never ends its spinner animation). */
    private static void pull(MainActivity main) throws Exception {
        // The listener is private, so it is read by reflection and called directly. Right after
        // the call, loaded must be false, which proves a load started; the helper then waits until
        // it completes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.layout_swipe))).onRefresh();
        assertFalse(loaded(main));
        waitUntil(() -> loaded(main));
    }

    private static String startedName(Activity from) {
        // Each call takes the next recorded started intent, so two calls in a row read two
        // different starts.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static TextView cell(MainActivity main, int row, int id) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // Waits until every adapter item has a bound child, so getChildAt(row) is not null. This
        // assumes all rows fit on screen.
        waitUntil(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    private static List<String> names(MainActivity main) throws Exception {
        List<String> names = new ArrayList<>();
        // Reads one name per lock held in DataHolder, in row order.
        for (int i = 0; i < DataHolder.getInstance().getLockList().size(); i++) {
            names.add(cell(main, i, R.id.txt_name).getText().toString());
        }
        return names;
    }
}
