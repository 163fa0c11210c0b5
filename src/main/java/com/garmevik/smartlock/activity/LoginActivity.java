/*
 * Login screen that checks the phone and password, sends them through RestManager and, on success,
 * records the user id, registers the push token, saves the phone number and opens MainActivity. A
 * failed reply shows the server message mapped by JsonUtils. Each time the screen is shown again,
 * it clears the password, the notifications and the global user id and refills the saved phone
 * number. The push service is started once, on creation. A single progress dialog is kept in a
 * field, shown while a request runs.
 */
package com.garmevik.smartlock.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevik.smartlock.R;
import com.garmevik.smartlock.rest.RestCallback;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.JsonUtils;

import org.androidpn.client.ServiceManager;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = "LoginActivity";

    private Context mContext = null;

    private EditText mEditPhone;
    private EditText mEditPassword;

    private MaterialDialog mProgressDlg = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

        mContext = this;
        // The context is set here, before onResume and attemptLogin call
        // RestManager.getInstance().
        RestManager.setContext(mContext);

		mEditPhone = (EditText) findViewById(R.id.phone);
		mEditPassword = (EditText) findViewById(R.id.password);
		mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login is the custom IME action id, and IME_NULL is what an Enter key press
                // reports; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptRegister();
            }
        });

        TextView txtForgotPwd = (TextView) findViewById(R.id.txt_forgot_password);
        txtForgotPwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptResetPassword();
            }
        });

        ServiceManager serviceManager = new ServiceManager(mContext);
        serviceManager.startService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A dialog left open by a successful login is dismissed when the user comes back to this
        // screen.
        showProgress(false);
        mEditPassword.setText("");

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();  // 清空所有notification

        getUserInfo();

        // Every return to this screen clears the global user id; only a successful login sets it
        // again.
        RestManager.getInstance().setUserId(-1);
	}

    public void attemptRegister() {
        Intent intent = new Intent(mContext, RegisterActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void attemptResetPassword() {
        Intent intent = new Intent(mContext, ResetPwdActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void attemptLogin() {
        // Store values at the time of the login attempt.
        String phone = mEditPhone.getText().toString();
        String password = mEditPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check the phone number and the password.
        if(TextUtils.isEmpty(phone)) {
            Toast.makeText(mContext, R.string.input_phone_number, Toast.LENGTH_LONG).show();
            focusView = mEditPhone;
            cancel = true;
        }
        else if(!isPhoneVaild(phone)) {
            Toast.makeText(mContext, R.string.error_invalid_phone, Toast.LENGTH_LONG).show();
            focusView = mEditPhone;
            cancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            Toast.makeText(mContext, R.string.input_password, Toast.LENGTH_LONG).show();
            focusView = mEditPassword;
            cancel = true;
        }
        else if(!isPasswordValid(password)) {
            Toast.makeText(mContext, R.string.error_short_password, Toast.LENGTH_LONG).show();
            focusView = mEditPassword;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            RestManager.getInstance().loginPhone(phone, password, new RestCallback()
            {
                public void completed(JSONObject result) {
                    try {
                        // A reply without "result", "data", "id" or "message" throws
                        // JSONException, which only hides the dialog and shows no toast.
                        if(result.getString("result").equals("success")) {
                            JSONObject data = result.getJSONObject("data");

                            // The id is stored before the token call and before MainActivity
                            // starts; on success the dialog stays up until onResume runs.
                            RestManager.getInstance().setUserId(data.getInt("id")); // set global user id
                            RestManager.getInstance().registerTokenIfNeeded();

                            // The phone number is read from the field again here, when the reply
                            // arrives, not from the value checked above.
                            storeUserInfo();

                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                        }
                        else {
                            showProgress(false);
                            String message = result.getString("message");
                            Log.e(TAG, message);
                            Toast.makeText(mContext, JsonUtils.parseMessage(mContext, message), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showProgress(false);
                    }
                }
            });
        }
	}

	private boolean isPhoneVaild(String phone) {
        return true;
	}

	private boolean isPasswordValid(String password) {
		// More than four characters are needed: "abcd" is rejected and "abcde" passes.
		return password.length() > 4;
	}

    // Store the entered phone number for the next launch
    private void storeUserInfo() {
        // The same preference file and key are read back by getUserInfo.
        SharedPreferences sharedPref = getSharedPreferences("home_guard", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String phone = mEditPhone.getText().toString();
        editor.putString("registration_email", phone);
        editor.apply();
    }

    // Show the stored phone number when launched
    private void getUserInfo() {
        SharedPreferences sharedPref = getSharedPreferences("home_guard", Context.MODE_PRIVATE);
        String phone = sharedPref.getString("registration_email", "");
        // An empty stored value leaves the phone field as it is.
        if(!phone.isEmpty()) {
            mEditPhone.setText(phone);
        }
    }

    public void showProgress(boolean show) {
        if(show) {
            // At most one dialog is held, so a second login attempt does not leave the first
            // dialog undismissed.
            if(mProgressDlg == null) {
                mProgressDlg = new MaterialDialog.Builder(this)
                        .content(R.string.loading_login)
                        .canceledOnTouchOutside(false)
                        .progress(true, 0)
                        .show();
            }
        }
        else if(mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }
}
