/*
 * Lets the user view and change one lock's settings (name, ringtone, volume and timeout) and
 * delete the lock. onAttach fetches the RestManager, and onCreate takes the LockItem from the
 * host, which must be a LockActivity because it is cast to one. onCreateView wires the controls,
 * and onResume copies the item's values into them. Edits stay in the widgets and in mLockName
 * until saveLock runs: the timeout goes to SharedPreferences, the rest goes to the server, and the
 * item takes the new values only after the server reports success. One progress dialog, held in
 * mProgressDlg, covers each request.
 */
package com.garmevik.smartlock.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevik.smartlock.R;
import com.garmevik.smartlock.activity.LockActivity;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.LockItem;
import com.garmevik.smartlock.rest.RestCallback;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.JsonUtils;
import com.rey.material.widget.Slider;
import com.rey.material.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public class LockSettingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "LockSettingFragment";
    private static final String PREFS_NAME = "SmartLock";
    private static final String LOCK_TIMEOUT = "LOCK_TIMEOUT";
    /**
     * Null whenever no progress dialog is showing; showProgress relies on this to avoid stacking
     * dialogs.
     */
    private MaterialDialog mProgressDlg = null;
    private LockActivity mActivity;
    /**
     * Holds the last values the server accepted (or, for the timeout, that were saved locally);
     * the change checks compare the widgets against it.
     */
    private LockItem mLockItem;
    private RestManager restManager;
    private Spinner spnRingtone = null;
    private Slider slVolume = null;
    private Slider slTimeout = null;
    private SharedPreferences prefs;
    /**
     * Pending name: the edit dialog sets it and saveLock sends it. It becomes mLockItem.name only
     * after the server accepts it.
     */
    private String mLockName;

    public LockSettingFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        // The cast fails unless the host is a LockActivity.
        mActivity = (LockActivity) getActivity();
        prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mLockItem = mActivity.getLockItem();
        mLockName = mLockItem.name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_setting, container, false);
        ((Button) view.findViewById(R.id.btn_edit)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_close)).setOnClickListener(this);
        spnRingtone = (Spinner) view.findViewById(R.id.spn_ringtone);
        slVolume = (Slider) view.findViewById(R.id.sl_volume);
        slTimeout = (Slider) view.findViewById(R.id.sl_timeout);
        // The spinner position is the ringtone value itself: position 0 is the R.string.man entry
        // and 1 the R.string.woman entry, matching how onResume and saveLock read and write
        // mLockItem.ringtone.
        String[] items = new String[] {getString(R.string.man), getString(R.string.woman)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_spn, items);
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spnRingtone.setAdapter(adapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach");
        restManager = RestManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so slider and spinner changes not yet saved are replaced by the
        // item's stored values; mLockName is not reset here.
        slTimeout.setValue(mLockItem.timeout, false);
        slVolume.setValue(mLockItem.volume, false);
        spnRingtone.setSelection(mLockItem.ringtone);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_close:
                // Removal asks for confirmation first; only the positive button calls removeLock.
                new MaterialDialog.Builder(getActivity()).title(R.string.warn_title)
                        .content(R.string.confirm_remove_lock)
                        .positiveText(R.string.ok).positiveColor(Color.GRAY)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                removeLock();
                            }
                        })
                        .show();
                break;

            case R.id.btn_edit:
                // The dialog is pre-filled with the pending name and rejects empty input, allowing
                // 1 to 20 characters. Accepting it only updates mLockName, which saveLock sends
                // later.
                new MaterialDialog.Builder(getActivity()).title(R.string.edit_lock_name)
                        .inputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                        .inputRange(1, 20)
                        .input(getString(R.string.input_lock_name), mLockName, false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                mLockName = input.toString();
                            }
                        }).show();
                break;
        }
    }

    /**
     * Sends a rename together with the item's current ringtone and volume. On success it updates
     * the item, the DataHolder entry and the activity title.
     */
    private void editLockName(final String newName) {
        showProgress(true, getString(R.string.loading_edit_lock));
        restManager.editLock(mLockItem.id, newName,
                mLockItem.ringtone,
                mLockItem.volume,
                new RestCallback() {
                    @Override
                    public void completed(JSONObject json) {
                        showProgress(false, "");
                        try {
                            // A failed response carries a message key that JsonUtils turns into
                            // toast text; a missing key lands in the JSONException branch, with
                            // the dialog already dismissed.
                            if (json.getString("result").equals("success")) {
                                mLockItem.name = newName;
                                DataHolder.getInstance().editLock(mLockItem);
                                mActivity.setTitle(mLockItem.name);
                            } else {
                                String message = json.getString("message");
                                Log.e(TAG, message);
                                Toast.makeText(getContext(),
                                        JsonUtils.parseMessage(getContext(), message),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * True when the pending name, the volume slider or the spinner position differs from the item.
     * For example, renaming without touching the controls gives true, which makes saveLock send a
     * request.
     */
    private boolean isServerChanged() {
        if (!mLockName.equals(mLockItem.name) ||
                mLockItem.volume != slVolume.getValue() ||
                mLockItem.ringtone != spnRingtone.getSelectedItemPosition()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The timeout is kept only on the device, so it is checked apart from the server fields.
     */
    private boolean isLocalchanged() {
        if (mLockItem.timeout != slTimeout.getValue()) { // local setting is changed only.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Local and server changes are handled independently. A new timeout is written before the
     * request and stays written even if the server later rejects the other fields.
     */
    public void saveLock() {
        showProgress(true, getString(R.string.loading_edit_lock));

        if (isLocalchanged()) {
            mLockItem.timeout = slTimeout.getValue();
            // The key is per lock: lock id 7 gives LOCK_TIMEOUT7, so each lock keeps its own
            // timeout.
            prefs.edit().putInt(LOCK_TIMEOUT + String.valueOf(mLockItem.id), mLockItem.timeout).apply();
        }

        if (isServerChanged()) { /// update server
            restManager.editLock(mLockItem.id, mLockName,
                    spnRingtone.getSelectedItemPosition(),
                    slVolume.getValue(),
                    new RestCallback() {
                        @Override
                        public void completed(JSONObject json) {
                            showProgress(false, "");
                            try {
                                // The item takes the widget values only on success. After a
                                // failure, isServerChanged still reports the change, so the next
                                // save sends it again.
                                if (json.getString("result").equals("success")) {
                                    mLockItem.name = mLockName;
                                    mLockItem.ringtone = spnRingtone.getSelectedItemPosition();
                                    mLockItem.volume = slVolume.getValue();
                                    mActivity.setTitle(mLockItem.name);

                                    Toast.makeText(getContext(), R.string.successfully_saved, Toast.LENGTH_LONG).show();

                                } else {
                                    String message = json.getString("message");
                                    Log.e(TAG, message);
                                    Toast.makeText(getContext(),
                                            JsonUtils.parseMessage(getContext(), message),
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        } else {
            // With nothing to send, the dialog opened above is closed and success is shown at
            // once; this also happens when nothing changed at all.
            showProgress(false, "");
            Toast.makeText(getContext(), R.string.successfully_saved, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the lock on the server. On success it drops the lock from DataHolder and closes the
     * activity; on success, an error message or a JSONException the progress dialog is dismissed.
     */
    private void removeLock() {
        showProgress(true, getString(R.string.loading_del_lock));
        final LockItem lock = mActivity.getLockItem();
        restManager.removeLock(lock.id, new RestCallback() {
            @Override
            public void completed(JSONObject json) {
                try {
                    if (json.getString("result").equals("success")) {
                        DataHolder.getInstance().removeLock(lock);
                        mActivity.finish();
                        showProgress(false, "");
                    } else {
                        showProgress(false, "");
                        String message = json.getString("message");
                        Log.e(TAG, message);
                        Toast.makeText(getContext(), JsonUtils.parseMessage(getContext(), message), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showProgress(false, "");
                }
            }
        });
    }

    /**
     * Showing creates a dialog only when none exists, so a second call with show true keeps the
     * first dialog and ignores msg. Hiding dismisses the dialog and clears the reference, so the
     * next show builds a fresh one. Taps outside the dialog do not close it.
     */
    public void showProgress(boolean show, String msg) {
        if (show) {
            if (mProgressDlg == null) {
                mProgressDlg = new MaterialDialog.Builder(getActivity())
                        .content(msg)
                        .canceledOnTouchOutside(false)
                        .progress(true, 0)
                        .show();
            }
        } else {
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
        }
    }
}
