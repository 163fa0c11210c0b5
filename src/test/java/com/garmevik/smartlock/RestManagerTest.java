/*
 * Exercises RestManager's calls against the LockCloudServer under Robolectric. setUp hands
 * RestManager the application context before getInstance. call() turns each callback-style request
 * into a blocking one by storing the reply in an array and polling with waitUntil. Account calls
 * first need a verification code, which the test reads back with server.smsCode. Calls for a user
 * need setUserId first, and with the id -1 they fail locally.
 */
package com.garmevik.smartlock;

import static com.garmevik.smartlock.TestSupport.api;
import static com.garmevik.smartlock.TestSupport.newAccount;
import static com.garmevik.smartlock.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmevik.smartlock.rest.RestCallback;
import com.garmevik.smartlock.rest.RestManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.function.Consumer;

import standin.LockCloudServer;

@RunWith(RobolectricTestRunner.class)
public class RestManagerTest {
    private LockCloudServer server;
    private RestManager rest;

    @Before
    public void setUp() {
        server = TestSupport.server();
        RestManager.setContext(RuntimeEnvironment.getApplication());
        rest = RestManager.getInstance();
    }

    /** Sends one request through RestManager and waits for its reply. */
    private static JSONObject call(Consumer<RestCallback> request) throws Exception {
        // A one-element array lets the lambda store the reply. The wait ends once any non-null
        // reply has arrived.
        JSONObject[] reply = new JSONObject[1];
        request.accept(json -> reply[0] = json);
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    /** J17: sign-up, sign-in, password reset and change, by email. */
    @Test
    public void accountCallsByEmail() throws Exception {
        String email = "j17@example.com";
        // The code is requested with the first argument 0 before registering, and with 1 before
        // the reset below.
        assertEquals("success", call(cb -> rest.obtainVerifyCode(0, email, cb)).getString("result"));
        JSONObject registered = call(cb -> rest.register(email, "first1", server.smsCode(email), cb));
        int id = registered.getJSONObject("data").getInt("id");
        assertEquals(id, call(cb -> rest.login(email, "first1", cb)).getJSONObject("data").getInt("id"));

        call(cb -> rest.obtainVerifyCode(1, email, cb));
        assertEquals("success",
                call(cb -> rest.resetPassword(email, "second2", server.smsCode(email), cb)).getString("result"));

        // update works on the id set here. After the reset the old password first1 is refused and
        // second2 is accepted; afterwards only third3 signs in.
        rest.setUserId(id);
        assertEquals("failed", call(cb -> rest.update("first1", "third3", cb)).getString("result"));
        assertEquals("success", call(cb -> rest.update("second2", "third3", cb)).getString("result"));
        assertEquals("failed", call(cb -> rest.login(email, "second2", cb)).getString("result"));
        assertEquals("success", call(cb -> rest.login(email, "third3", cb)).getString("result"));
    }

    /** J18: account-wide history and lock calls, answered from the server's state. */
    @Test
    public void historyAndLockCalls() throws Exception {
        int id = newAccount("13400000018", "secret18");
        server.addLockRecord("L18A-0000-0000-1", "1818", true);
        int lockId = api("lock_manage/create_relation", "user_id", String.valueOf(id), "lock_name", "Porch",
                "lock_sn", "L18A-0000-0000-1", "verification_code", "1818", "ringtone", "0", "volume", "5")
                .getJSONObject("data").getInt("lock_id");
        // Two logs, two alerts of different types and one request without a photo are seeded. The
        // newer log, bob's, comes first in getAllLogs, and the rows carry the lock's name Porch.
        server.addLog("L18A-0000-0000-1", "ann", 0, 1, null, new Date());
        server.addLog("L18A-0000-0000-1", "bob", 0, 0, null, new Date());
        server.addAlert("L18A-0000-0000-1", 0, 20, "", new Date());
        server.addAlert("L18A-0000-0000-1", 4, 0, "", new Date());
        server.addRequest("L18A-0000-0000-1", null, new Date());
        rest.setUserId(id);

        JSONArray logs = call(cb -> rest.getAllLogs(0, 10, cb)).getJSONArray("data");
        assertEquals("bob", logs.getJSONObject(0).getString("user_name"));
        assertEquals("Porch", logs.getJSONObject(1).getString("lock_name"));
        assertEquals(1, call(cb -> rest.getAllLogs(1, 10, cb)).getJSONArray("data").length());
        assertEquals(1, call(cb -> rest.getAllReqs(0, 10, cb)).getJSONArray("data").length());
        assertEquals(2, call(cb -> rest.getAllAlets(0, 10, cb)).getJSONArray("data").length());

        // getAlertWithType with type 4 matches one alert when the first argument is 0 and none
        // when it is 1.
        JSONArray burglary = call(cb -> rest.getAlertWithType(0, 4, 10, cb)).getJSONArray("data");
        assertEquals(1, burglary.length());
        assertEquals(4, burglary.getJSONObject(0).getInt("type"));
        assertEquals(0, call(cb -> rest.getAlertWithType(1, 4, 10, cb)).getJSONArray("data").length());

        assertTrue(call(cb -> rest.getStatusForLock(lockId, cb)).getJSONObject("data").getBoolean("online"));
        // unlock answers success_info 7 and adds a third log on the server.
        assertEquals(7, call(cb -> rest.unlock(lockId, 30, cb)).getJSONObject("data").getInt("success_info"));
        assertEquals(3, server.logsOf("L18A-0000-0000-1").length());
    }

    /** With no user signed in, the calls answer -1 and the local failure before returning. */
    @Test
    public void callsWithoutUserFailAtOnce() throws Exception {
        // Each local failure reaches keep, which counts "failed" results. The seven calls that
        // take a callback give 7, and all eight calls, registerTokenIfNeeded included, return -1
        // at once.
        rest.setUserId(-1);
        int[] failures = {0};
        RestCallback keep = json -> failures[0] += json.optString("result").equals("failed") ? 1 : 0;
        int[] returned = {
            rest.update("a", "b", keep), rest.getAllLogs(0, 1, keep), rest.getAllReqs(0, 1, keep),
            rest.getAllAlets(0, 1, keep), rest.getAlertWithType(0, 0, 1, keep),
            rest.getStatusForLock(1, keep), rest.unlock(1, 30, keep), rest.registerTokenIfNeeded()
        };
        for (int value : returned) {
            assertEquals(-1, value);
        }
        assertEquals(7, failures[0]);
    }
}
