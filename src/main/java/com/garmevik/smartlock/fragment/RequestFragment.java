/*
 * Shows one pending unlock request, picked by index from the shared request list, and lets the
 * user approve or reject it. Request and attempt progress live on the ReqItem, so initUI can
 * rebuild the screen from it on every resume and continue a countdown or unlock attempt already
 * under way. Approval needs a hash, which the background image download produces as SHA-1 of the
 * face image bytes followed by the lock's serial number; approving copies it to the LockItem and
 * hands that to the host activity. Two Timers post work to the UI thread: one counts down the
 * request's validity each second, the other advances the unlock attempt every 100 ms until it
 * times out. onDestroyView cancels both.
 */
package com.garmevik.smartlock.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevik.smartlock.R;
import com.garmevik.smartlock.activity.LockActivity;
import com.garmevik.smartlock.activity.RequestActivity;
import com.garmevik.smartlock.custom.view.CircularSeekBar;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.LockItem;
import com.garmevik.smartlock.data.ReqItem;
import com.garmevik.smartlock.utils.AnimationUtil;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Must be hosted by RequestActivity, since onCreateView casts getActivity() to it.
 */
public class RequestFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = "RequestFragment";

    private int mReqIndex;
    private RequestActivity mActivity;
    private ReqItem mReqItem;
    private LockItem mLockItem;

    private TextView txtName;
    private TextView txtDesc;
    private TextView txtLogTime;
    private TextView txtTime;
    private TextView txtTimeout;
    private Button btnAgree;
    private Button btnDisagree;
    private Button btnLock;
    private Button btnSend;
    private Button btnCamera;
    private CircularSeekBar progressBar;
    private CircleImageView imgFace;

    private CircleImageView imgLogFace;
    private ImageView imgLogLock;
    private LinearLayout layoutLog;

    /**
     * Repeats every second, counting down the request's validity and marking it expired.
     */
    Timer reqValidTimer;
    /**
     * Repeats every 100 ms while an unlock attempt runs.
     */
    Timer lockTimer;

    /**
     * Set by the image task: false once a download decodes into a bitmap, true when bytes arrive
     * but do not decode. A null download leaves it unchanged.
     */
    boolean downloadFailed = true;

    public static RequestFragment newInstance(int num) {
        RequestFragment f = new RequestFragment();
        // Kept in the arguments, so a fragment that the system recreates shows the same request.
        Bundle args = new Bundle();
        args.putInt("req_index", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){

        mActivity = (RequestActivity)getActivity();

        View vi = inflater.inflate(R.layout.fragment_request, container, false);
        txtTime = (TextView)vi.findViewById(R.id.txt_time);
        txtTimeout = (TextView)vi.findViewById(R.id.txt_timeout);
        txtName = (TextView)vi.findViewById(R.id.txt_name);
        txtDesc = (TextView)vi.findViewById(R.id.txt_desc);
        progressBar = (CircularSeekBar)vi.findViewById(R.id.progressbar);
        progressBar.setIsTouchEnabled(false);
        imgFace = (CircleImageView)vi.findViewById(R.id.img_face);
        btnAgree = (Button)vi.findViewById(R.id.btn_agree);
        btnDisagree = (Button)vi.findViewById(R.id.btn_disagree);
        btnLock = (Button)vi.findViewById(R.id.btn_lock);
        btnSend = (Button)vi.findViewById(R.id.btn_send);
        btnCamera = (Button)vi.findViewById(R.id.btn_camera);
        btnAgree.setOnClickListener(this);
        btnDisagree.setOnClickListener(this);
        btnLock.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnCamera.setOnClickListener(this);

        layoutLog = (LinearLayout)vi.findViewById(R.id.layout_log);
        imgLogFace = (CircleImageView)vi.findViewById(R.id.img_log_face);
        imgLogLock = (ImageView)vi.findViewById(R.id.img_log_lock);
        txtLogTime = (TextView)vi.findViewById(R.id.txt_log_time);

        // The index is resolved against the valid request list each time the view is created, and
        // the lock is looked up by the request's lock_id. Both must exist, as the rest of the
        // fragment reads them without null checks.
        mReqIndex = getArguments().getInt("req_index");
        mReqItem = DataHolder.getInstance().getVaildReqList().get(mReqIndex);
        mLockItem = DataHolder.getInstance().getLock(mReqItem.lock_id);
        return vi;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated " + mReqItem.id + ":" + mReqItem.unlock_counter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole screen, timers included, is rebuilt on every resume. initUI cancels any timer
        // it replaces, so repeated resumes don't stack tasks.
        initUI();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView " + mReqItem.id);
        // Timers are stopped only here, not on pause, so their tasks keep posting updates while
        // the fragment is paused.
        releaseUI();
    }

    private void initUI() {
        SimpleDateFormat localFormat = new SimpleDateFormat("HH:mm");
        // HH:mm uses the device's default locale and time zone.
        txtTime.setText(localFormat.format(mReqItem.created_at));
        txtName.setText(getString(R.string.lock_name)+" : "+mReqItem.lock_name);
        showLockState();
        // Progress runs from 0 to 100 over an attempt: unlock_counter ticks every 100 ms up to
        // timeout*10. With timeout 5 and counter 25, this gives 25*10/5 = 50. Integer division;
        // timeout must be non-zero.
        progressBar.setProgress(mReqItem.unlock_counter * 10 / mLockItem.timeout);
        // Once a log has arrived the request is settled, so approval is disabled and the log's
        // image and time are shown.
        if(mReqItem.log_received){
            btnAgree.setEnabled(false);
            layoutLog.setVisibility(View.VISIBLE);
            // Only the exact value 0x07 shows as success, with a primary-colour border and
            // unlocked icon. Any other value shows a red border and the locked icon.
            if(mReqItem.log_success_info == 0x07){
                imgLogFace.setBorderColor(getResources().getColor(R.color.colorPrimary));
                imgLogLock.setImageResource(R.drawable.ico_unlock);
            }else{
                imgLogFace.setBorderColor(Color.RED);
                imgLogLock.setImageResource(R.drawable.ico_lock);
            }
            AnimationUtil.fadeInView(layoutLog,500);
            Picasso.with(getContext())
                    .load(mReqItem.log_image_url)
                    .placeholder(R.drawable.face_placeholder)
                    .error(R.drawable.face_placeholder)
                    .into(imgLogFace);

            txtLogTime.setText(localFormat.format(mReqItem.log_create_at));
        }else{
            btnAgree.setEnabled(true);
            layoutLog.setVisibility(View.GONE);
        }

        // After a failed attempt the button offers a retry and the validity countdown is not
        // started again. Otherwise any previous countdown is cancelled and a new one ticks at
        // once, then each second.
        if(mReqItem.fail_counter > 0){
            btnAgree.setText(R.string.retry_agree_unlock);
            progressBar.setCircleColor(Color.RED);
        }else {
            btnAgree.setText(R.string.agree_unlock);
            progressBar.setCircleColor(Color.LTGRAY);
            if(reqValidTimer != null){
                reqValidTimer.cancel();
            }
            reqValidTimer = new Timer();
            reqValidTimer.schedule(new ReqValidTimerTask(), 0, 1000);
        }
        // A cached bitmap is reused. Only a missing image triggers a new download, which also
        // produces the hash.
        if(mReqItem.faceImage == null) {
            new ImageDownloaderTask().execute();
        }else{
            imgFace.setImageBitmap(mReqItem.faceImage);
        }
        if(lockTimer != null){
            lockTimer.cancel();
            lockTimer = null;
        }
        // An attempt still running (unlock_start set) resumes from the stored unlock_counter
        // rather than restarting, and approval stays disabled meanwhile.
        if(mReqItem.unlock_start){
            btnAgree.setEnabled(false);
            lockTimer = new Timer();
            lockTimer.schedule(new LockTimerTask(),  0, 100);
        }
    }

    private void releaseUI() {
        if(lockTimer != null){
            lockTimer.cancel();
            lockTimer = null;
        }
        if(reqValidTimer != null){
            reqValidTimer.cancel();
            reqValidTimer = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the disagree, agree and lock buttons are dispatched here.
        switch (view.getId())
        {
            case R.id.btn_disagree:
                cancelOpen();
                break;
            case R.id.btn_agree:
                argreeOpen();
                break;
            case R.id.btn_lock:
                showLockInfo();
                break;
        }
    }

    public ReqItem getReqItem() {
        return mReqItem;
    }

    public LockItem getLockItem() {
        return mLockItem;
    }

    /**
     * The null checks let this run before the view exists or before the request is loaded. A
     * lock_state matching no case leaves the text as it was.
     */
    public void showLockState(){
        if(txtDesc != null && mReqItem != null){
            switch (mReqItem.lock_state){
                case RequestActivity.WS_DISCONNECTED:
                    txtDesc.setTextColor(Color.RED);
                    txtDesc.setText(R.string.lock_state_disconnected);
                    break;
                case RequestActivity.WS_CONNECTTING:
                    txtDesc.setTextColor(Color.GRAY);
                    txtDesc.setText(R.string.lock_state_connecting);
                    break;
                case RequestActivity.WS_CONNECTED:
                    txtDesc.setTextColor(Color.GRAY);
                    txtDesc.setText(R.string.lock_state_connected);
                    break;
                case RequestActivity.WS_OFFLINE:
                    txtDesc.setTextColor(Color.RED);
                    txtDesc.setText(R.string.lock_state_offline);
                    break;
                case RequestActivity.WS_ONLINE:
                    txtDesc.setTextColor(Color.GRAY);
                    txtDesc.setText(R.string.lock_state_online);
                    break;
            }
        }
    }

    /**
     * Checks run in order: expired, then lock online, then hash present. Each failure shows a
     * toast and sends nothing.
     */
    private void argreeOpen() {
        if(mReqItem.expired){
            Toast.makeText(getActivity(), R.string.request_expired, Toast.LENGTH_LONG).show();
            return;
        }

        if(mReqItem.lock_state != RequestActivity.WS_ONLINE){
            Toast.makeText(getActivity(), R.string.lock_must_online, Toast.LENGTH_LONG).show();
            return;
        }

        // A null hash means no digest has been stored yet. A fresh download starts only when no
        // image is cached, and the user sees the expired message.
        if(mReqItem.hash == null){
            if(mReqItem.faceImage == null) {
                new ImageDownloaderTask().execute();
            }
            Toast.makeText(getActivity(), R.string.request_expired, Toast.LENGTH_LONG).show();
            return;
        }

        // The hash reaches sendOpenCommand through the LockItem, so it must be set before the
        // call.
        mLockItem.hash = mReqItem.hash;
        mActivity.sendOpenCommand(mLockItem);
        btnAgree.setEnabled(false);
        // Resetting the counter and setting unlock_start begins a fresh attempt, since
        // LockTimerTask reads both fields. Any earlier timer is cancelled so only one task
        // advances the counter.
        mReqItem.unlock_counter = 0;
        mReqItem.unlock_start = true;
        if(lockTimer != null){
            lockTimer.cancel();
        }
        lockTimer = new Timer();
        lockTimer.schedule(new LockTimerTask(), 0, 100);
    }

    private void cancelOpen() {
        // Confirmation is asked only while the request is still open, meaning no log has been
        // received and it has not expired.
        if(!mReqItem.log_received && !mReqItem.expired) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.warn_title)
                    .content(R.string.confirm_disagree_open)
                    .positiveText(R.string.ok)
                    .positiveColor(Color.GRAY)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Clearing unlock_start makes a running LockTimerTask cancel itself on
                            // its next tick.
                            mReqItem.unlock_counter = 0;
                            mReqItem.unlock_start = false;
                            mActivity.removeFragment(RequestFragment.this);
                        }
                    })
                    .show();
        }else{
            // The same reset happens without asking, since a settled request needs no
            // confirmation.
            mReqItem.unlock_counter = 0;
            mReqItem.unlock_start = false;
            mActivity.removeFragment(RequestFragment.this);
        }
    }

    private void showLockInfo() {
        Intent i = new Intent(getActivity(), LockActivity.class);
        i.putExtra("lock_id", mReqItem.lock_id);
        startActivity(i);
    }


    /**
     * The digest covers the image bytes followed by the lock's serial number in the platform
     * default charset, so the same image yields a different hash for each lock. On an exception
     * the stack trace is printed and the previous hash is kept.
     */
    private void genDigest(byte[] photoBytes) {
        try {
            MessageDigest md = MessageDigest
                    .getInstance("SHA-1");
            md.update(photoBytes);
            md.update(mLockItem.sn.getBytes());
            mReqItem.hash = md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the whole response body. It returns null for any status other than 200, or for any
     * exception, which is logged as a warning. The finally block disconnects the connection
     * whenever one was opened.
     */
    private byte[] downloadByteArray(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                // Reads in 1 KB chunks until read returns -1 at end of stream. For example, a
                // 2500-byte body may arrive as 1024 + 1024 + 452 bytes.
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int len = 0;
                while ( (len = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                return byteBuffer.toByteArray();
            }
        } catch (Exception e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    // Downloads the request's face image and derives the unlock hash from it.
    class ImageDownloaderTask extends AsyncTask<String, Void, byte[]>{

        @Override
        protected byte[] doInBackground(String... params) {
            // Runs off the UI thread. The execute arguments are ignored, and the URL comes from
            // the request.
            return downloadByteArray(mReqItem.image_url);
        }

        @Override
        protected void onPostExecute(byte[] array){
            // A cancelled task counts as a failed download. A null array changes nothing, leaving
            // the current image and hash in place.
            if (isCancelled()) {
                array = null;
            }
            if (array != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(array, 0, array.length);
                if(bmp != null) {
                    mReqItem.faceImage = bmp;
                    imgFace.setImageBitmap(mReqItem.faceImage);
                    // The hash is computed from the raw downloaded bytes, not the decoded bitmap,
                    // and only when those bytes decode as an image.
                    genDigest(array);
                    downloadFailed = false;
                }
                else{
                    imgFace.setImageResource(R.drawable.face_placeholder);
                    downloadFailed = true;
                }
            }
        }
    }

    /**
     * Runs on the Timer thread but does its work on the UI thread via runOnUiThread, so the
     * counter and views are touched only there.
     */
    private class LockTimerTask extends TimerTask{

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(mReqItem.unlock_start) {
                        progressBar.setProgress(mReqItem.unlock_counter * 10 / mLockItem.timeout);
                        // Fails once unlock_counter reaches timeout*10 ticks of 100 ms, that is,
                        // timeout seconds; with timeout 5 this is the 50th tick. Failure
                        // increments fail_counter and turns the ring red, which initUI also shows
                        // after a resume.
                        if(mReqItem.unlock_counter >= mLockItem.timeout * 10){
                            LockTimerTask.this.cancel();
                            mReqItem.unlock_start = false;
                            mReqItem.fail_counter++;
                            btnAgree.setEnabled(true);
                            btnAgree.setText(R.string.retry_agree_unlock);

                            progressBar.setProgress(0);
                            progressBar.setCircleColor(Color.RED);
                        }else {
                            mReqItem.unlock_counter++;
                        }
                    }else{
                        // unlock_start was cleared elsewhere, as on rejection, so the task stops
                        // itself.
                        LockTimerTask.this.cancel();
                    }
                }
            });
        }
    }


    private class ReqValidTimerTask extends TimerTask{

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Whole seconds elapsed since the request was created.
                    long diff = (new Date().getTime() - mReqItem.created_at.getTime()) / 1000;
                    // Math.abs also expires a request whose creation time lies far enough in the
                    // future.
                    if(Math.abs(diff) >= RequestActivity.REQ_VALID_TIMEOUT * 60) {
                        txtTimeout.setTextColor(Color.RED);
                        txtTimeout.setText(R.string.expired);
                        mReqItem.expired = true;
                        ReqValidTimerTask.this.cancel();
                    }else{
                        // Remaining seconds, shown as minutes and seconds. With a 10-minute limit
                        // and 125 s elapsed, 475 s remain and display as " 7:55"; the minutes are
                        // padded to width 2 with a space.
                        diff = RequestActivity.REQ_VALID_TIMEOUT * 60 - diff;
                        txtTimeout.setText(String.format(Locale.ENGLISH,"%2d:%02d", diff/60, diff%60));
                        // Turns red for the last three minutes (180 s or less) and stays red,
                        // because nothing here resets the colour.
                        if(diff <= 60 * 3)
                            txtTimeout.setTextColor(Color.RED);

                        if(diff <= 0) {
                            txtTimeout.setText(R.string.expired);
                            mReqItem.expired = true;
                            ReqValidTimerTask.this.cancel();
                        }
                    }
                }
            });
        }
    }
}
