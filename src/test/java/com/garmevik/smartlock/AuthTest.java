/*
 * Robolectric tests that drive the sign-in, sign-up and password-reset screens against the
 * LockCloudServer from TestSupport. They check results through toasts, started activities, log
 * lines and the server's own records. The server is looked up before each test, and each test uses
 * its own phone number, so no two tests touch the same account. Asynchronous steps are awaited
 * with waitUntil rather than asserted at once.
 */
package com.garmevik.smartlock;

import static com.garmevik.smartlock.TestSupport.click;
import static com.garmevik.smartlock.TestSupport.newAccount;
import static com.garmevik.smartlock.TestSupport.next;
import static com.garmevik.smartlock.TestSupport.signIn;
import static com.garmevik.smartlock.TestSupport.type;
import static com.garmevik.smartlock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.garmevik.smartlock.activity.LoginActivity;
import com.garmevik.smartlock.activity.MainActivity;
import com.garmevik.smartlock.activity.RegisterActivity;
import com.garmevik.smartlock.activity.ResetPwdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.LockCloudServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private LockCloudServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /** J2: sign-in opens the list, sends the push token once per user and device, keeps the phone. */
    @Test
    public void signInRegistersTokenOnceAndRemembersPhone() throws Exception {
        int id = newAccount("13900000002", "secret2");

        signIn("13900000002", "secret2");
        // Saving the token is asynchronous, so the test waits for the first save, and the second
        // sign-in must leave the count at 1.
        waitUntil(() -> server.tokenSaves(id) == 1);
        signIn("13900000002", "secret2");
        assertEquals(1, server.tokenSaves(id));

        // A new login screen must prefill the phone number from the last sign-in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13900000002", ((EditText) again.findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void signInChecksFieldsAndShowsServerRefusal() throws Exception {
        newAccount("13900000003", "secret3");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Each local field check is asserted from the latest toast right after the click, so these
        // refusals must happen synchronously; a four-character password counts as too short.
        type(login, R.id.phone, "");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.input_phone_number), ShadowToast.getTextOfLatestToast());

        type(login, R.id.phone, "13900000003");
        type(login, R.id.password, "abcd");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.error_short_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.password, "wrong-password");
        click(login, R.id.btn_login);
        // A wrong password that is long enough passes the local checks, so the refusal text comes
        // later from the server, and no screen may open.
        waitUntil(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** J3: SMS code with countdown and delivery check, sign-up, then the lock list. */
    @Test
    public void registerWithSmsCode() throws Exception {
        // OBTAIN_TIME_OUT is a static field reached by reflection and cut to 2 so that the
        // countdown ends within the test; the finally block restores 120 for other tests.
        Field timeout = RegisterActivity.class.getDeclaredField("OBTAIN_TIME_OUT");
        timeout.setAccessible(true);
        timeout.setInt(null, 2);
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            click(login, R.id.btn_register);
            RegisterActivity register = next(login, RegisterActivity.class);
            Button obtain = (Button) register.findViewById(R.id.btn_obtain);

            type(register, R.id.edit_phone, "13900000004");
            click(register, R.id.btn_obtain);
            // The obtain button is disabled while the countdown runs and comes back enabled with
            // its normal label once it ends.
            waitUntil(() -> !obtain.isEnabled());
            waitUntil(() -> obtain.isEnabled());
            assertEquals(register.getString(R.string.reset_obtain), obtain.getText().toString());
            // Delivery is confirmed only through a log line under the RegisterActivity tag that
            // contains "delivered".
            waitUntil(() -> ShadowLog.getLogsForTag("RegisterActivity").stream()
                    .anyMatch(log -> log.msg.contains("delivered")));

            type(register, R.id.edit_password, "secret4");
            // A three-digit code fails the local check, and its toast is asserted at once.
            type(register, R.id.edit_verify, "123");
            click(register, R.id.btn_signup);
            assertEquals(register.getString(R.string.error_invalid_verify_code),
                    ShadowToast.getTextOfLatestToast());

            String code = server.smsCode("13900000004");
            // Picks a code that surely differs from the real one: 1111 if the server sent 0000,
            // and 0000 otherwise.
            type(register, R.id.edit_verify, code.equals("0000") ? "1111" : "0000");
            click(register, R.id.btn_signup);
            // So far there are two toasts, the local one and the server's refusal, so a count of 2
            // shows that the second has arrived.
            waitUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());

            type(register, R.id.edit_verify, code);
            click(register, R.id.btn_signup);
            next(register, MainActivity.class);
            assertTrue(register.isFinishing());
        } finally {
            timeout.setInt(null, 120);
        }
    }

    /** J4: a new password set with an SMS code works for the next sign-in. */
    @Test
    public void resetPasswordWithSmsCode() throws Exception {
        newAccount("13900000005", "old-secret");
        // The phone number is stored under registration_email in the home_guard preferences, and
        // the reset screen must prefill it from there.
        RuntimeEnvironment.getApplication().getSharedPreferences("home_guard", Context.MODE_PRIVATE)
                .edit().putString("registration_email", "13900000005").commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.txt_forgot_password);
        ResetPwdActivity reset = next(login, ResetPwdActivity.class);
        assertEquals("13900000005", ((EditText) reset.findViewById(R.id.edit_phone)).getText().toString());

        click(reset, R.id.btn_obtain);
        // Waits for the obtain button to be disabled before reading the sent code from the server.
        waitUntil(() -> !reset.findViewById(R.id.btn_obtain).isEnabled());
        type(reset, R.id.edit_password, "new-secret");
        type(reset, R.id.edit_verify, server.smsCode("13900000005"));
        click(reset, R.id.btn_reset);
        // The reset screen finishing marks success, and the sign-in after it uses the new
        // password.
        waitUntil(reset::isFinishing);

        signIn("13900000005", "new-secret");
    }
}
