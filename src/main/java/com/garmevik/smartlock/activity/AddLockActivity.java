/*
 * Collects a new lock's name, serial number, four-character verification code, volume and
 * ringtone, and can fill the serial from a scan returned by ScanActivity. Saving checks the fields
 * in a fixed order, stops at the first problem with a toast and moves focus to that field, then
 * rejects a serial already in the shared lock list. A form that passes is sent through RestManager
 * behind a non-cancelable progress dialog. A success reply appends the new lock to the shared list
 * and closes the activity; any other reply shows the server message and dismisses the dialog.
 */
package com.garmevik.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevik.smartlock.R;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.LockItem;
import com.garmevik.smartlock.rest.RestCallback;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.JsonUtils;
import com.rey.material.widget.Slider;
import com.rey.material.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLockActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "AddLockActivity";
    /**
     * Request code passed to startActivityForResult for the scan and matched again in
     * onActivityResult.
     */
    private final static int REQUEST_SACN = 1;

    private EditText    mEdtLockName;
    private EditText    mEdtLockSN;
    private EditText    mEdtVerificationCode;
    private Slider      mVolumeSlider;
    private Spinner     mRingtoneSpinner;

    private RestManager restManager;

    private MaterialDialog mProgressDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_lock);

        setupToolbar();
        setTitle(getString(R.string.title_add_lock));

        Button scanBtn = (Button)findViewById(R.id.btn_scan);
        scanBtn.setOnClickListener(this);

        mEdtLockName = (EditText)findViewById(R.id.edit_name);
        mEdtLockSN = (EditText)findViewById(R.id.edit_sn);
        mEdtVerificationCode = (EditText)findViewById(R.id.edit_verify_code);

        mVolumeSlider = (Slider)findViewById(R.id.sl_volume);
        mRingtoneSpinner = (Spinner)findViewById(R.id.spn_ringtone);

        // The spinner position becomes the ringtone value, so 0 is the first entry and 1 the
        // second; the same integer is sent to the server and stored on the lock.
        String [] ringtoneName = {getString(R.string.man), getString(R.string.woman)};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.row_spn, ringtoneName);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        mRingtoneSpinner.setAdapter(spinnerArrayAdapter);

        restManager = RestManager.getInstance();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_save) {
            saveLock();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Dismisses any progress dialog still showing when the activity returns to the foreground;
        // when none is open this does nothing.
        showProgress(false, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan: {
                Intent intent = new Intent(this, ScanActivity.class);
                startActivityForResult(intent, REQUEST_SACN);
            } break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_SACN: {
                if (resultCode == RESULT_OK) {
                    // Only a RESULT_OK reply is read, so a cancelled scan leaves the field
                    // unchanged; scanned text that fails the format check also leaves the current
                    // serial in place and only shows a toast.
                    String strScan = data.getExtras().getString("scan_result");
                    if(isLockSNValid(strScan)) {
                        mEdtLockSN.setText(strScan);
                    }
                    else {
                        Toast.makeText(this, R.string.error_invalid_lock_sn, Toast.LENGTH_LONG).show();
                    }
                }
            } break;
        }
    }

    private void saveLock() {

        boolean cancel = false;
        View focusView = null;

        final String lockName = mEdtLockName.getText().toString();
        final String lockSN = mEdtLockSN.getText().toString();
        final String verifyCode = mEdtVerificationCode.getText().toString();
        final int volume = mVolumeSlider.getValue();
        final int ringtone = mRingtoneSpinner.getSelectedItemPosition();

        // The checks form one else-if chain, so only the first failure is reported; for example,
        // an empty name together with a three-character code shows only the name prompt.
        if(TextUtils.isEmpty(lockName)) {
            Toast.makeText(this, R.string.input_lock_name, Toast.LENGTH_LONG).show();
            cancel = true;
            focusView = mEdtLockName;
        }
        else if(TextUtils.isEmpty(lockSN)) {
            Toast.makeText(this, R.string.input_lock_sn, Toast.LENGTH_LONG).show();
            cancel = true;
            focusView = mEdtLockSN;
        }
        else if(!isLockSNValid(lockSN)){
            Toast.makeText(this, R.string.error_invalid_lock_sn, Toast.LENGTH_LONG).show();
            cancel = true;
            focusView = mEdtLockSN;
        }
        else if(TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, R.string.input_verify_code, Toast.LENGTH_LONG).show();
            cancel = true;
            focusView = mEdtVerificationCode;
        }
        else if(!isVerifyCodeValid(verifyCode)){
            Toast.makeText(this, R.string.error_invalid_verify_code, Toast.LENGTH_LONG).show();
            cancel = true;
            focusView = mEdtVerificationCode;
        }
        else {

            // Reached only when every format check passes; the serial must match an existing
            // lock's sn exactly, and the loop stops at the first match.
            for (int i = 0; i < DataHolder.getInstance().getLockList().size(); i++) {
                LockItem lock = DataHolder.getInstance().getLockList().get(i);
                if (lock.sn.equals(lockSN)) {
                    focusView = mEdtLockSN;
                    cancel = true;
                    Toast.makeText(this, R.string.error_lock_sn_exists, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }

        // Every branch that sets cancel also sets focusView, so it is never null here.
        if (cancel) {
            focusView.requestFocus();
        }
        else {
            showProgress(true, getString(R.string.loading_add_lock));

            restManager.addLock (lockName, lockSN, verifyCode, ringtone, volume, new RestCallback() {
                @Override
                public void completed(JSONObject json) {

                    try {
                        // Any result other than "success" is treated as a failure that carries a
                        // "message" field. A reply missing an expected key throws JSONException,
                        // which is caught below and only dismisses the dialog, with no toast.
                        if (json.getString("result").equals("success")) {

                            JSONObject data = json.getJSONObject("data");

                            LockItem lock = new LockItem();
                            lock.name = lockName;
                            lock.sn = lockSN;
                            lock.id = data.getInt("lock_id");
                            lock.ringtone = ringtone;
                            lock.volume = volume;
                            // The timeout is read from preferences under the prefix plus the new
                            // id, defaulting to 30; for id 17 the key is "LOCK_TIMEOUT17", and a
                            // lock never saved before gets 30.
                            lock.timeout = getSharedPreferences("SmartLock", MODE_PRIVATE).getInt("LOCK_TIMEOUT" + lock.id, 30);

                            DataHolder.getInstance().getLockList().add(lock);

                            finish();
                        } else {
                            showProgress(false, "");

                            String message = json.getString("message");
                            Log.e(TAG, message);

                            Toast.makeText(AddLockActivity.this, JsonUtils.parseMessage(AddLockActivity.this, message), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showProgress(false, "");
                    }
                }
            });
        }
    }

    private boolean isLockSNValid(String lockSN) {
        // matches needs the whole string to fit: three groups of four uppercase letters or digits,
        // each followed by a dash, then one more such character. For example "AB12-CD34-EF56-7"
        // passes, while "ab12-CD34-EF56-7" fails on the lowercase letters.
        return lockSN.matches("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{1}");
    }

    private boolean isVerifyCodeValid(String verifyCode) {
        // Only the length is checked, so any four characters pass, letters and spaces included.
        return (verifyCode.length() == 4);
    }

    /**
     * Showing keeps a reference to the dialog so that a later hide can dismiss it; hiding with no
     * dialog open does nothing, and it clears the field after dismissing.
     */
    public void showProgress(boolean show, String msg) {
        if(show) {
            mProgressDlg = new MaterialDialog.Builder(this)
                    .content(msg)
                    .cancelable(false)
                    .progress(true, 0)
                    .show();
        }
        else {
            if(mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
        }
    }
}
