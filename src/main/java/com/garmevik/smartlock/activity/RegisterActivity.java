/*
 * Registration screen that checks the phone, password and verification code fields, asks the
 * server to text a code, and creates the account. A successful code request disables the obtain
 * button and starts a Timer whose task counts down on the UI thread. When the countdown reaches
 * zero it re-enables the button and, if the server returned an SMS id, asks the server whether
 * that SMS failed. A successful registration stores the returned user id on RestManager, saves the
 * phone number in preferences and replaces this screen with MainActivity.
 */
package com.garmevik.smartlock.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener{
    private final String TAG = "RegisterActivity";
    /**
     * Length of the resend countdown in ticks of one second. count is reset to this value when a
     * countdown ends.
     */
    private static int OBTAIN_TIME_OUT = 120;
    private EditText editPhone;
    private EditText editPassword;
    private EditText editVerifyCode;
    private Context mContext;
    private Button btnObtain = null;
    private MaterialDialog mProgressDlg = null;
    /**
     * Empty until a code request returns a templateSMS block; checkErrorVerifyCode does nothing
     * while it is empty.
     */
    private String mLastSMSId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mContext = this;
        Button btnSignup = (Button)findViewById(R.id.btn_signup);
        btnSignup.setOnClickListener(this);
        Button btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        btnObtain = (Button)findViewById(R.id.btn_obtain);
        btnObtain.setOnClickListener(this);

        editPhone = (EditText)findViewById(R.id.edit_phone);
        editPassword = (EditText)findViewById(R.id.edit_password);
        editVerifyCode = (EditText)findViewById(R.id.edit_verify);
    }

    protected void onResume() {
        super.onResume();
        // Dismisses any progress dialog still shown when the screen comes back to the front.
        showProgress(false, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_signup:
                attemptRegister();
                break;
            case R.id.btn_obtain:
                obtainVerifyCode();
                break;
            case R.id.btn_back:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            default:
                break;
        }
    }

    private void obtainVerifyCode(){
        boolean cancel = false;
        View focusView = null;
        String phone = editPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(mContext, R.string.input_phone_number, Toast.LENGTH_LONG).show();
            focusView = editPhone;
            cancel = true;
        }
        else if (!isPhoneValid(phone)) {
            Toast.makeText(mContext, R.string.error_invalid_phone, Toast.LENGTH_LONG).show();
            focusView = editPhone;
            cancel = true;
        }

        // The first failing check wins, so only one toast is shown and focus moves to that field.
        if (cancel) {
            focusView.requestFocus();
        } else {
            Log.e(TAG, phone);
            showProgress(true, getString(R.string.loading_get_verify));
            RestManager.getInstance().obtainVerifyCodePhone(0, phone, new RestCallback() {
                @Override
                public void completed(JSONObject result) {
                    showProgress(false, "");
                    Log.e(TAG, result.toString());
                    try {
                        if(result.getString("result").equals("success")){
                            // The button stays disabled until DownCounter reaches zero, so a
                            // second countdown can't start while one is running.
                            btnObtain.setEnabled(false);
                            obtainTimer = new Timer();
                            obtainDownCounter = new DownCounter();
                            // Ticks at once and then every 1000 ms on the timer's own thread;
                            // DownCounter moves each tick to the UI thread.
                            obtainTimer.schedule(obtainDownCounter, 0, 1000);

                            JSONObject jsonData = result.getJSONObject("data");
                            if(jsonData.has("templateSMS")) {
                                JSONObject templateSMS = jsonData.getJSONObject("templateSMS");
                                // Kept so the delivery check at the end of the countdown can ask
                                // about this SMS.
                                mLastSMSId = templateSMS.getString("smsId");
                                Log.e(TAG, "Last SMS ID = " + mLastSMSId);
                            }
                        }
                        else{
                            String msg = result.getString("message");
                            Log.e(TAG, msg);
                            Toast.makeText(mContext, JsonUtils.parseMessage(mContext, msg), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * One countdown tick. The label shows count before the decrement, so with 120 the button reads
     * 120, 119, ... down to 0, and the check passes on that last tick, about 121 seconds in all.
     */
    private class DownCounter extends TimerTask
    {
        public void run()
        {
            runOnUiThread(new Runnable(){
                public void run()
                {
                    btnObtain.setText(getString(R.string.reset_obtain) + "(" + count + ")");
                    if (count-- <= 0)
                    {
                        // Cancelling the Timer, not only its task, also ends the timer's thread.
                        obtainTimer.cancel();
                        btnObtain.setText(R.string.reset_obtain);
                        btnObtain.setEnabled(true);
                        count = OBTAIN_TIME_OUT;

                        checkErrorVerifyCode();
                    }
                }
            });
        }
    }

    /**
     * Asks the server about the last SMS sent and shows the server's description when it reports a
     * failed delivery.
     */
    private void checkErrorVerifyCode(){
        if(mLastSMSId == null || mLastSMSId.isEmpty())
            return;

        RestManager.getInstance().checkErrorVerifyCodePhone(mLastSMSId, new RestCallback() {
            @Override
            public void completed(JSONObject result) {
                Log.e(TAG, result.toString());
                try {
                    if(result.getString("result").equals("success")){
                        JSONObject jsonData = result.getJSONObject("data");
                        int type = jsonData.getInt("type");
                        int status = jsonData.getInt("status");
                        String description = jsonData.getString("description");

                        // show the server's description of the failure
                        if(type != 1 && status != 0){
                            Toast.makeText(mContext, JsonUtils.parseMessage(mContext, description), Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        String msg = result.getString("message");
                        Toast.makeText(mContext, JsonUtils.parseMessage(mContext, msg), Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    private void attemptRegister(){
        boolean cancel = false;
        View focusView = null;
        String phone = editPhone.getText().toString();
        String password = editPassword.getText().toString();
        String verifyCode = editVerifyCode.getText().toString();

        // Fields are checked in order phone, password, code; the first failure shows its toast and
        // takes focus.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(mContext, R.string.input_phone_number, Toast.LENGTH_LONG).show();
            focusView = editPhone;
            cancel = true;
        }
        else if (!isPhoneValid(phone)) {
            Toast.makeText(mContext, R.string.error_invalid_phone, Toast.LENGTH_LONG).show();
            focusView = editPhone;
            cancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            Toast.makeText(mContext, R.string.input_password, Toast.LENGTH_LONG).show();
            focusView = editPassword;
            cancel = true;
        }
        else if (!isPasswordValid(password)) {
            Toast.makeText(mContext, R.string.error_short_password, Toast.LENGTH_LONG).show();
            focusView = editPassword;
            cancel = true;
        }
        else if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(mContext, R.string.input_verify_code, Toast.LENGTH_LONG).show();
            focusView = editVerifyCode;
            cancel = true;
        }
        else if (!isVerifyCodeValid(verifyCode)) {
            Toast.makeText(mContext, R.string.error_invalid_verify_code, Toast.LENGTH_LONG).show();
            focusView = editVerifyCode;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true, getString(R.string.loading_register));
            RestManager.getInstance().registerPhone(phone, password, verifyCode, new RestCallback() {
                @Override
                public void completed(JSONObject result) {
                    showProgress(false, "");
                    try {
                        if(result.getString("result").equals("success")){
                            JSONObject data = result.getJSONObject("data");
                            // The id is set on RestManager before registerTokenIfNeeded is called.
                            RestManager.getInstance().setUserId(data.getInt("id"));
                            RestManager.getInstance().registerTokenIfNeeded();

                            storeUserInfo();
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                            // Finishing removes the registration screen, so Back from the main
                            // screen does not return here.
                            finish();
                        }
                        else{
                            String msg = result.getString("message");
                            Log.e(TAG, msg);
                            Toast.makeText(mContext, JsonUtils.parseMessage(mContext, msg), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch(JSONException ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    private boolean isPhoneValid(String phone) {
        //TODO: Replace this with your own logic
        return true;
    }

    /**
     * More than 4 characters are needed, so "abcd" fails and "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        //TODO: Replace this with your own logic
        return password.length() > 4;
    }

    /**
     * The code must be exactly 4 characters long.
     */
    private boolean isVerifyCodeValid(String verifyCode) {
        //TODO: Replace this with your own logic
        return verifyCode.length() == 4;
    }

    DownCounter obtainDownCounter;
    Timer obtainTimer;
    /**
     * Shared between DownCounter ticks; only the UI-thread runnable reads or changes it.
     */
    private int count = OBTAIN_TIME_OUT;

    /**
     * With show true it builds and shows an indeterminate dialog that a touch outside can't
     * dismiss; with show false it dismisses the current dialog and clears the reference, and does
     * nothing if none is shown.
     */
    public void showProgress(boolean show, String msg) {
        if(show)
            mProgressDlg = new MaterialDialog.Builder(this)
                    .content(msg)
                    .progress(true, 0)
                    .canceledOnTouchOutside(false)
                    .show();
        else if(mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

    /**
     * Stores the user given information
     */
    private void storeUserInfo()
    {
        String PREFS_NAME = "home_guard";

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        String phone = editPhone.getText().toString();

        // The phone number entered on this screen is saved under the key "registration_email" in
        // the "home_guard" preferences file.
        ed.putString("registration_email", phone);
        ed.apply();
    }
}
