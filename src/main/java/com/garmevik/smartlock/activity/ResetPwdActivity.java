/*
 * Lets a user reset the account password with a phone number and an SMS verification code. The
 * obtain button checks the phone, asks the server to send a code and, on success, disables itself
 * while a java.util.Timer counts down on its own thread and posts each tick to the UI thread. The
 * reset button checks phone, password and code in that order, stopping at the first failure with a
 * toast and focus on that field, and then sends all three. On success it records the returned user
 * id, triggers token registration, saves the phone in SharedPreferences and closes, and each
 * onResume reads the saved phone back into the form.
 */
package com.garmevik.smartlock.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevik.smartlock.R;
import com.garmevik.smartlock.rest.RestCallback;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.JsonUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "ResetPwdActivity";
    /**
     * Length of the countdown in seconds; the counter ticks once per second.
     */
    private static int OBTAIN_TIME_OUT = 120;
    private Button btnObtain = null;
    private MaterialDialog mProgressDlg = null;
    private Context mContext;

    private EditText editPhone;
    private EditText editPassword;
    private EditText editVerifyCode;
    /**
     * Holds the smsId from the last successful code request.
     */
    private String mLastSMSId = "";

    Timer obtainTimer;
    DownCounter obtainDownCounter;
    /**
     * Decremented by DownCounter ticks on the UI thread and reset to OBTAIN_TIME_OUT when each
     * countdown ends.
     */
    private int count = OBTAIN_TIME_OUT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        assert toolbar != null;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ResetPwdActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.reset_password);

        mContext = this;

        Button btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);

        this.btnObtain = (Button) findViewById(R.id.btn_obtain);
        this.btnObtain.setOnClickListener(this);

        editPhone = (EditText) findViewById(R.id.edit_phone);
        editPassword = (EditText) findViewById(R.id.edit_password);
        editVerifyCode = (EditText) findViewById(R.id.edit_verify);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses any progress dialog still showing before the phone field is prefilled.
        showProgress(false, "");
        getUserInfo();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_obtain:
                obtainVerifyCode();
                break;
            case R.id.btn_reset:
                attemptResetPassword();
                break;
            default:
                break;
        }
    }

    private void obtainVerifyCode() {
        View focusView = null;
        boolean cancel = false;

        String phone = editPhone.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(mContext, R.string.input_phone_number, Toast.LENGTH_LONG).show();
            focusView = editPhone;
            cancel = true;
        } else if (!isPhoneValid(phone)) {
            Toast.makeText(mContext, R.string.error_invalid_phone, Toast.LENGTH_LONG).show();
            focusView = editPhone;
            cancel = true;
        }

        if (cancel) {
            // Every branch that sets cancel also sets focusView, so focusView is non-null here.
            focusView.requestFocus();
        } else {
            showProgress(true, getString(R.string.loading_get_verify) );
            RestManager.getInstance().obtainVerifyCodePhone(1, phone, new RestCallback() {
                @Override
                public void completed(JSONObject json) {
                    // The dialog is hidden before the reply is parsed, so a malformed reply only
                    // prints a stack trace.
                    showProgress(false, "");
                    try {
                        String result = json.getString("result");
                        if (result.equals("success")) {
                            btnObtain.setEnabled(false);
                            obtainTimer = new Timer();
                            obtainDownCounter = new DownCounter();
                            // With a delay of 0 and a period of 1000 ms the first tick runs at
                            // once. The button stays disabled during the countdown, so no second
                            // Timer starts meanwhile.
                            obtainTimer.schedule(obtainDownCounter, 0 ,1000);
                            // Reads data.templateSMS.smsId. If it is missing, JSONException skips
                            // the rest, but the countdown has already started.
                            JSONObject templateSMS = json.getJSONObject("data").getJSONObject("templateSMS");
                            mLastSMSId = templateSMS.getString("smsId");
                            Log.e(TAG, "Last SMS ID = " + mLastSMSId);
                        } else {
                            String message = json.getString("message");
                            Log.e(TAG, message);
                            Toast.makeText(mContext, JsonUtils.parseMessage(mContext, message), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void attemptResetPassword() {
        // Store values at the time of the reset attempt.
        View focusView = null;
        boolean cancel = false;

        String phone = editPhone.getText().toString();
        String password = editPassword.getText().toString();
        String verifyCode = editVerifyCode.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(mContext, R.string.input_phone_number, Toast.LENGTH_LONG).show();
            focusView = editPhone;
            cancel = true;
        } else if (!isPhoneValid(phone)) {
            Toast.makeText(mContext, R.string.error_invalid_phone, Toast.LENGTH_LONG).show();
            focusView = editPhone;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(mContext, R.string.input_password, Toast.LENGTH_LONG).show();
            focusView = editPassword;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            Toast.makeText(mContext, R.string.error_short_password, Toast.LENGTH_LONG).show();
            focusView = editPassword;
            cancel = true;
        } else if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(mContext, R.string.input_verify_code, Toast.LENGTH_LONG).show();
            focusView = editVerifyCode;
            cancel = true;
        } else if (!isVerifyCodeValid(verifyCode)) {
            Toast.makeText(mContext, R.string.error_invalid_verify_code, Toast.LENGTH_LONG).show();
            focusView = editVerifyCode;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the reset and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            showProgress(true, getString(R.string.loading_reset_pwd));
            // Sends phone, password and verify code together; the server decides whether the code
            // matches.
            RestManager.getInstance().resetPasswordPhone(phone, password, verifyCode, new RestCallback() {
                @Override
                public void completed(JSONObject json) {
                    try {
                        String result = json.getString("result");
                        if (result.equals("success")) {
                            JSONObject data = json.getJSONObject("data");
                            // On success, the reply's data.id becomes the REST user id before the
                            // phone is saved and the activity finishes.
                            RestManager.getInstance().setUserId(data.getInt("id"));
                            RestManager.getInstance().registerTokenIfNeeded();
                            // Saves the phone so getUserInfo can prefill it next time.
                            storeUserInfo();
                            showProgress(false, "");
                            finish();
                        } else {
                            showProgress(false, "");
                            String message = json.getString("message");
                            Log.e(TAG, message);
                            Toast.makeText(mContext, JsonUtils.parseMessage(mContext, message), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showProgress(false, "");
                    }

                }
            });
        }
    }

    private boolean isPhoneValid(String phone) {
        // Accepts any non-empty phone, since only emptiness is checked before this.
        return true;
    }

    private boolean isPasswordValid(String password) {
        // Needs at least 5 characters: "1234" is rejected and "12345" is accepted.
        return password.length() > 4;
    }

    private boolean isVerifyCodeValid(String verifyCode) {
        // Requires exactly 4 characters and does not check that they are digits.
        return verifyCode.length() == 4;
    }

    public void showProgress(boolean show, String msg) {
        if (show) {
            // Each call builds a new indeterminate dialog and keeps only the latest one in
            // mProgressDlg; tapping outside does not dismiss it.
            mProgressDlg = new MaterialDialog.Builder(this)
                    .content(msg)
                    .progress(true, 0)
                    .canceledOnTouchOutside(false)
                    .show();
        } else {
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
        }
    }

    private void getUserInfo()	{
        SharedPreferences sp = getSharedPreferences("home_guard", MODE_PRIVATE);
        // storeUserInfo writes the phone under this key. The empty default leaves the field
        // unchanged.
        String phone = sp.getString("registration_email", "");
        if(!phone.isEmpty()) {
            editPhone.setText(phone);
        }
    }

    private void storeUserInfo() {
        SharedPreferences sp = getSharedPreferences("home_guard", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String phone = editPhone.getText().toString();
        editor.putString("registration_email", phone);

        // apply writes asynchronously, so finishing right after it does not wait on the disk.
        editor.apply();
    }
    private class DownCounter extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: the first tick shows (120). Each tick shows the count and then
                    // decrements it, so the tick that shows (0) also ends the countdown, 121 ticks
                    // in all.
                    btnObtain.setText(getString(R.string.reset_obtain) + "(" + count + ")");
                    if (count-- <= 0) {
                        // Cancelling the Timer, not only its task, also ends the timer's thread.
                        obtainTimer.cancel();
                        btnObtain.setText(R.string.reset_obtain);
                        btnObtain.setEnabled(true);
                        // Restores the start value so the next countdown begins at 120 again.
                        count = OBTAIN_TIME_OUT;
                    }
                }
            });
        }
    }
}
