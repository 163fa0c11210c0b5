/*
 * Calls REST endpoints: each request method builds a RestTask with an endpoint path and named
 * parameters and starts it, and a RestCallback later gets the JSON reply on the main thread. One
 * shared instance is made by setContext and read via getInstance. It holds the signed-in user id
 * from setUserId, which update and the lock, log and alert calls send. Those calls refuse to run
 * while no id is set, answering the callback with a failure object and returning -1. Push-token
 * registration is recorded in private SharedPreferences and resent only when user, token, app
 * version or device model changes.
 */
package com.garmevik.smartlock.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.androidpn.client.UUIDUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class RestManager {

    public static final String TAG = "RestManager";
    /**
     * Name of the private SharedPreferences file opened in the constructor.
     */
    public static final String SHARED_PREFERENCE_NAME = "home_guard_preferences";
    public static final String PROPERTY_APP_NAME = "home_guard";
    public static final String PROPERTY_PHONE = "registration_email";
    /**
     * These four keys hold the last successful token registration: storeRegisteredToken writes
     * them and isChangedToken compares them with current values.
     */
    public static final String PROPERTY_REG_USERID = "reg_userid";
    public static final String PROPERTY_REG_TOKEN = "reg_token";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTRY_DEV_TYPE = "devType";

    private SharedPreferences sharedPrefs;
    private Context context;
    /**
     * Signed-in user id; any negative value means signed out. It is set only through setUserId and
     * never by the login methods here, so a caller has to supply it separately.
     */
    private int mUserId = -1;

    /**
     * Shared instance. It stays null until setContext runs, so calling getInstance before that
     * returns null.
     */
    private static RestManager instance = null;
    /**
     * Opens the preferences file once. The context is kept for package-manager lookups and for
     * fetching the push-token id.
     */
    public RestManager(Context context)
    {
        this.context  = context;
        sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }

    public static RestManager getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance on every call, so a previously set user id is lost and starts
     * again at -1 until setUserId runs.
     */
    public static void setContext(Context context) {
        instance = new RestManager(context);
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    /**
     * True for 0 and any positive id; passing a negative id to setUserId makes this false again.
     */
    public boolean isAuthenticated() {
        return mUserId >= 0;
    }

    /**
     * Reads the versionName of this app's own package. A failed lookup is turned into an unchecked
     * RuntimeException rather than a null or empty result.
     */
    private String getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Builds the reply handed to callbacks when no user id is set. It carries a 'result' field,
     * like the one registerTokenIfNeeded reads from server replies.
     */
    private JSONObject failMessage() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("result", "failed");
            jObj.put("message", "Auth failed!");
        } catch (JSONException e) {
        }
        return jObj;
    }

    /**
     * The account methods from here through resetPasswordPhone skip the mUserId check and send no
     * user id. They start with execute(), and their callback fires only once the task finishes.
     */
    public void login(String account, String password, RestCallback listener) {
        RestTask task = new RestTask("auth/login", listener);
        task.addParameter("email", account);
        task.addParameter("password", password);
        task.execute();
    }

    /**
     * mode goes out as its decimal text through RestTask.addParameter; for example, 1 is sent as
     * "1".
     */
    public void obtainVerifyCode(int mode, String account, RestCallback listener) {
        RestTask task = new RestTask("auth/obtain_verify_code", listener);
        task.addParameter("mode", mode);
        task.addParameter("email", account);
        task.execute();
    }

    public void register(String account, String password, String verifyCode, RestCallback listener) {
        RestTask task = new RestTask("auth/register", listener);
        task.addParameter("email", account);
        task.addParameter("password", password);
        task.addParameter("verify_code", verifyCode);
        task.execute();
    }

    public void resetPassword(String account, String newPassword, String verifyCode, RestCallback listener) {
        RestTask task = new RestTask("auth/reset_password", listener);
        task.addParameter("email", account);
        task.addParameter("password", newPassword);
        task.addParameter("verify_code", verifyCode);
        task.execute();
    }

    /**
     * The phone variants mirror the email ones but send the number under 'phone' instead of
     * 'email'.
     */
    public void loginPhone(String account, String password, RestCallback listener) {
        RestTask task = new RestTask("auth/login_phone", listener);
        task.addParameter("phone", account);
        task.addParameter("password", password);
        task.execute();
    }

    public void obtainVerifyCodePhone(int mode, String account, RestCallback listener) {
        RestTask task = new RestTask("auth/obtain_verify_code_phone", listener);
        task.addParameter("mode", mode);
        task.addParameter("phone", account);
        task.execute();
    }

    public void checkErrorVerifyCodePhone(String smsId, RestCallback listener) {
        RestTask task = new RestTask("auth/check_error_verify_code", listener);
        task.addParameter("smsid", smsId);
        task.execute();
    }

    public void registerPhone(String account, String password, String verifyCode, RestCallback listener) {
        RestTask task = new RestTask("auth/register_phone", listener);
        task.addParameter("phone", account);
        task.addParameter("password", password);
        task.addParameter("verify_code", verifyCode);
        task.execute();
    }

    public void resetPasswordPhone(String account, String newPassword, String verifyCode, RestCallback listener) {
        RestTask task = new RestTask("auth/reset_password_phone", listener);
        task.addParameter("phone", account);
        task.addParameter("password", newPassword);
        task.addParameter("verify_code", verifyCode);
        task.execute();
    }

    /**
     * When signed out, calls back synchronously before returning -1. Otherwise it returns 0 as
     * soon as the task starts, and the reply arrives later. The user id is sent as 'id' here, not
     * as 'user_id' as elsewhere.
     */
    public int update(String oldPassword, String newPassword, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("auth/update", listener);
        task.addParameter("id", mUserId);
        task.addParameter("old_pass", oldPassword);
        task.addParameter("password", newPassword);
        task.execute();

        return 0;
    }

    /**
     * Returns -1 when signed out, else 0 whether or not anything is sent. No caller callback is
     * involved, so the outcome shows only in the stored preferences.
     */
    public int registerTokenIfNeeded() {
        if (mUserId < 0) {
            return -1;
        }

        boolean changed = isChangedToken();
        if (!changed) {
            return 0;
        }

        // Final so that the anonymous callback can store exactly the token that was sent.
        final String newToken = UUIDUtil.getID(this.context);

        RestTask task = new RestTask("auth/save_token",
                new RestCallback() {
            @Override
            public void completed(JSONObject jObj) {
                try {
                    // Only a 'success' result records the registration. Any other result, or a
                    // reply without 'result' (a JSONException that is just printed), leaves the
                    // preferences unchanged, so the next call sends again.
                    String msg = jObj.getString("result");
                    if (msg.equals("success")) {
                        storeRegisteredToken(newToken);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Builds the same "manufacturer model" string as isChangedToken and storeRegisteredToken;
        // for example, MANUFACTURER "Acme" and MODEL "X1" give "Acme X1". It must match exactly
        // for the later check to pass.
        String devType = Build.MANUFACTURER + " " + Build.MODEL;

        task.addParameter("user_id", mUserId);
        task.addParameter("token", newToken);
        task.addParameter("platform", "android");
        task.addParameter("device_type", devType);
        // getAppVersion can throw a RuntimeException here, before the task starts.
        task.addParameter("app_version", getAppVersion());
        task.execute();

        return 0;
    }

    /**
     * Checks user, token, app version and device type in that order and returns true at the first
     * mismatch. A never-registered device fails the first test because the missing id defaults to
     * -1. For example, a stored id of 5 with mUserId 7 returns true without reading the rest.
     */
    private boolean isChangedToken() {
        int registeredUserId = sharedPrefs.getInt(PROPERTY_REG_USERID, -1);
        if (registeredUserId ==  -1 || registeredUserId != mUserId) {
            Log.i(TAG, "empty or change user");
            return true;
        }

        // A missing key defaults to "", which counts as having no token.
        String registeredToken = sharedPrefs.getString(PROPERTY_REG_TOKEN, "");
        if (registeredToken.isEmpty()) {
            Log.i(TAG, "Token not found.");
            return true;
        }

        // Compared as exact strings, so any versionName change, such as "1.2" to "1.2.1", forces a
        // new registration.
        String registeredVersion = sharedPrefs.getString(PROPERTY_APP_VERSION, "");
        String currentVersion = getAppVersion();
        if (!registeredVersion.equals(currentVersion)) {
            Log.i(TAG, "App version changed.");
            return true;
        }

        String registeredDevType = sharedPrefs.getString(PROPERTRY_DEV_TYPE, "");
        String currentDevType = Build.MANUFACTURER + " " + Build.MODEL;
        if (!registeredDevType.equals(currentDevType)) {
            Log.i(TAG, "Dev type changed.");
            return true;
        }

        return false;
    }

    /**
     * Writes the same four values that isChangedToken reads, so the next check returns false until
     * one of them changes. mUserId is read when the reply arrives, not when the request was made.
     */
    private void storeRegisteredToken(String newToken) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(PROPERTY_REG_USERID, mUserId);
        editor.putString(PROPERTY_REG_TOKEN, newToken);
        editor.putString(PROPERTY_APP_VERSION, getAppVersion());
        String devType = Build.MANUFACTURER + " " + Build.MODEL;
        editor.putString(PROPERTRY_DEV_TYPE, devType);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isChangedToken already sees the new values.
        editor.apply();
    }

    /**
     * The lock, log and alert calls share one pattern: a signed-out check, then user_id plus the
     * call's own fields. Each is queued on AsyncTask.SERIAL_EXECUTOR, so these tasks run one at a
     * time in submission order.
     */
    public int addLock(String lockName, String lockSN, String verificationCode,
                            int ringtone, int volume,
                            RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("lock_manage/create_relation", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("lock_name", lockName);
        task.addParameter("lock_sn", lockSN);
        task.addParameter("verification_code", verificationCode);
        task.addParameter("ringtone", ringtone);
        task.addParameter("volume", volume);
        // Numbers such as ringtone and volume go out as text through RestTask.addParameter.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    public int editLock(int lockId, String lockName,
                        int ringtone, int volume, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("lock_manage/edit_relation", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("lock_id", lockId);
        task.addParameter("lock_name", lockName);
        task.addParameter("ringtone", ringtone);
        task.addParameter("volume", volume);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    public int removeLock(int lockId, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("lock_manage/remove_relation", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("lock_id", lockId);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    public int getAllLocks(RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("lock_manage/get_all_locks_for_user", listener);
        task.addParameter("user_id", mUserId);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    public int getStatusForLock(int lockId, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("lock_manage/get_status_for_lock", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("lock_id", lockId);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    /**
     * timeout is forwarded as its decimal text; no range is checked here.
     */
    public int unlock(int lockId, int timeout, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("lock_manage/unlock", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("lock_id", lockId);
        task.addParameter("timeout", timeout);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    /**
     * startNum and size are forwarded as given. Nothing here checks their range, so 0 or negative
     * values reach the endpoint unchanged.
     */
    public int getAllLogs(int startNum, int size, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("log_manage/get_all_logs", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("start_num", startNum);
        task.addParameter("size", size);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    /**
     * Takes both startId and startNum, each sent under its own name. All the arguments are ints,
     * so swapped arguments compile and send wrong values.
     */
    public int getLogs(int lockId, int startId, int startNum,
                       int size, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("log_manage/get_logs", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("lock_id", lockId);
        task.addParameter("start_id", startId);
        task.addParameter("start_num", startNum);
        task.addParameter("size", size);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    public int getAllReqs(int startNum, int size, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("log_manage/get_all_reqs", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("start_num", startNum);
        task.addParameter("size", size);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    public int getAllAlets(int startNum, int size, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("alert_manage/get_all_alerts", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("start_num", startNum);
        task.addParameter("size", size);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    public int getAlets(int lockId, int startId, int startNum, int size, RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("alert_manage/get_alerts", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("lock_id", lockId);
        task.addParameter("start_id", startId);
        task.addParameter("start_num", startNum);
        task.addParameter("size", size);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }

    /**
     * startNum comes before alertType, and size is last, which differs from the order in which the
     * parameters are added. All three are ints, so a swapped call compiles and sends wrong values.
     */
    public int getAlertWithType(int startNum, int alertType,
                             int size,
                             RestCallback listener) {
        if (mUserId < 0) {
            listener.completed(failMessage());
            return -1;
        }

        RestTask task = new RestTask("alert_manage/get_alerts_with_type", listener);
        task.addParameter("user_id", mUserId);
        task.addParameter("alert_type", alertType);
        task.addParameter("start_num", startNum);
        task.addParameter("size", size);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return 0;
    }
}
