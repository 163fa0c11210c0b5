/*
 * Shows the access log of the hosting LockActivity's lock as a list with one header per day,
 * optionally filtered by the activity's search text, date range and tags. search rebuilds
 * mLogFilterList from DataHolder's log list and records this lock's highest log id in mLastId.
 * loadLogs then fetches only newer entries from the server, merges them into DataHolder and calls
 * search again. Face images come from a DBHelper table when the stored URL still matches;
 * otherwise Picasso downloads them and the result is written back to that table. A reload
 * requested before the view exists waits for onCreateView.
 */
package com.garmevik.smartlock.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.activity.LockActivity;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.FilterTag;
import com.garmevik.smartlock.data.LogItem;
import com.garmevik.smartlock.rest.RestCallback;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.DBHelper;
import com.garmevik.smartlock.utils.DateUtils;
import com.garmevik.smartlock.utils.JsonUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogListFragment extends Fragment {
    private static final String TAG = "LogListFragment";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LogListViewAdapter mLogListAdapter;
    /**
     * Entries of DataHolder's list that belong to this lock and pass the current filters, kept in
     * DataHolder's order; the adapter reads this list directly.
     */
    private ArrayList<LogItem> mLogFilterList = null;
    /**
     * Highest id among all of this lock's logs in DataHolder, whether filtered out or not. A value
     * of 0 means none are held yet, which makes loadLogs append instead of insert.
     */
    private int mLastId = 0;
    /**
     * Set when reload is called before the view exists, so that onCreateView starts the deferred
     * load.
     */
    private boolean mStartReloading = false;
    private LockActivity mActivity;
    private DBHelper db;

    public LogListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        mActivity = (LockActivity) getActivity();
        mLogFilterList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_log_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        mLogListAdapter = new LogListViewAdapter();
        recyclerView.setAdapter(mLogListAdapter);

        // The layout's root must be the SwipeRefreshLayout, because the view is cast to it.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view;
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Tabs stay disabled until the loadLogs callback re-enables them.
                mActivity.setEnableTab(false);
                loadLogs();
            }
        });

        if (mStartReloading) {
            // The reload asks only for entries newer than the last id that search finds.
            search();
            reload();
        } else {
            search();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach");
        // onAttach runs before onCreate, so db is ready before any load.
        db = DBHelper.getInstance(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.e(TAG, "onDetach");
    }

    /**
     * Needs mSwipeRefreshLayout from onCreateView; before that, it only raises mStartReloading.
     * The spinner update is posted to the layout's queue, while loadLogs starts right away.
     */
    public void reload() {
        if (mSwipeRefreshLayout != null) {
            mStartReloading = false;
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mActivity.setEnableTab(false);
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
            loadLogs();
        } else {
            mStartReloading = true;
        }
    }

    /**
     * Rebuilds mLogFilterList and mLastId from DataHolder and refreshes the adapter. Outside
     * search mode every log of this lock is kept. In search mode a log must fall inside the date
     * range (when two range days are given) and have a user name that contains the search text,
     * ignoring case; an empty search text matches every name.
     */
    public void search() {
        boolean includedTags = false;
        Date startDate = new Date();
        Date endDate = new Date();
        String search = mActivity.getSearchText();

        ArrayList<FilterTag> tags = mActivity.getLogTags();
        ArrayList<CalendarDay> dateRanges = mActivity.getDateRanges();

        // Only the first two entries are used, and the end goes through DateUtils.getEnd so that
        // logs later on the second day still count. With fewer than two entries no date filter
        // applies.
        if (dateRanges.size() >= 2) {
            startDate = dateRanges.get(0).getDate();
            endDate = DateUtils.getEnd(dateRanges.get(1).getDate());
        }

        mLogFilterList.clear();
        mLastId = 0;
        for (LogItem log : DataHolder.getInstance().getLogList()) {
            if (log.lock_id == mActivity.getLockId()) {
                // Tracked before any filter test, so a narrow filter never lowers the id that
                // loadLogs resumes from.
                if (mLastId <  log.id) {
                    mLastId = log.id;
                }
                if (mActivity.getSearchMode()) {
                    if ((dateRanges.size() >= 2 &&
                            (log.created_at.getTime() < startDate.getTime()
                            || log.created_at.getTime() > endDate.getTime())) ||
                            !log.user_name.toLowerCase().contains(search.toLowerCase())) {
                        continue;
                    }
                    else {
                        // The flag is reset for each log but not for each tag. Once an outcome tag
                        // matches, it stays true for every later tag in the list, so method tags
                        // take effect only after a checked outcome tag that fits this log.
                        // Example: with success_info 1, auth_mode 1 and tags [open_success
                        // checked, face_open_lock checked], the first tag sets the flag and the
                        // second adds the log; with open_success unchecked, nothing is added.
                        includedTags = false;
                        for (FilterTag tag : tags) {
                            if (tag.name.equals(getString(R.string.open_success)) && tag.checked) {
                                // The code groups success_info 1, 2, 4, 5 and 7 under open_success
                                // and 0, 3 and 6 under open_fail; the same failure set colours
                                // rows red in the adapter.
                                if (log.success_info == 1 || log.success_info == 2 || log.success_info == 4 || log.success_info == 5 || log.success_info == 7) {
                                    includedTags = true;
                                }
                            } else if (tag.name.equals(getString(R.string.open_fail)) && tag.checked) {
                                if (log.success_info == 0 || log.success_info == 3 || log.success_info == 6) {
                                    includedTags = true;
                                }
                            }

                            if (includedTags && tag.checked) {
                                if (tag.name.equals(getString(R.string.face_open_lock))) {
                                    if (log.auth_mode == 1 && (log.success_info == 0 || log.success_info == 1)) {
                                        // Each break ends the tag loop after an add, so a log that
                                        // matches several checked tags is listed once.
                                        mLogFilterList.add(log);
                                        break;
                                    }
                                } else if (tag.name.equals(getString(R.string.remote_open_lock))) {
                                    if (log.auth_mode == 1 && (log.success_info == 6 || log.success_info == 7)) {
                                        mLogFilterList.add(log);
                                        break;
                                    }
                                } else if (tag.name.equals(getString(R.string.pass_open_lock))) {
                                    if (log.auth_mode == 0 && (log.success_info == 0 || log.success_info == 1)) {
                                        mLogFilterList.add(log);
                                        break;
                                    }
                                } else if (tag.name.equals(getString(R.string.card_open_lock))) {
                                    if (log.auth_mode == 0 && (log.success_info == 3 || log.success_info == 4)) {
                                        mLogFilterList.add(log);
                                        break;
                                    }
                                } else if (tag.name.equals(getString(R.string.key_open_lock))) {
                                    if (log.auth_mode == 0 && log.success_info == 5) {
                                        mLogFilterList.add(log);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    mLogFilterList.add(log);
                }
            }
        }

        // sortList does not reorder anything; it only marks day headers, so the list keeps
        // DataHolder's order.
        sortList();
        mLogListAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the first entry, and each entry whose day differs from the last header, as a section
     * start. Example: entries at Mon 10:00, Mon 09:00 and Sun 20:00 get true, false, true. This
     * assumes one day's entries are adjacent; otherwise a day gets more than one header.
     */
    private void sortList() {
        LogItem preLog = null;
        for (int i = 0; i < mLogFilterList.size(); i ++) {
            LogItem log = mLogFilterList.get(i);

            if (i == 0) {
                log.isSection = true;
                preLog = log;
            } else if (!DateUtils.isSameDay(log.created_at, preLog.created_at)) {
                log.isSection = true;
                preLog = log;
            } else {
                log.isSection = false;
            }
        }
    }

    /**
     * Fetches this lock's logs newer than mLastId, merges them into DataHolder and rebuilds the
     * list through search. Whether the response ends in success, an error message or a
     * JSONException, the method then stops the refresh spinner and re-enables the tabs.
     */
    private void loadLogs() {
        RestManager restManager = RestManager.getInstance();
        restManager.getLogs(mActivity.getLockId(),
                mLastId,
                0,
                300,
                new RestCallback() {
                    @Override
                    public void completed(JSONObject json) {
                        try {
                            if (json.getString("result").equals("success")) {
                                JSONArray logArray = json.getJSONArray("data");
                                // An empty page only shows a toast; search still runs below.
                                if (logArray.length() == 0) {
                                    Toast.makeText(getContext(), R.string.no_sync_data, Toast.LENGTH_LONG).show();
                                }

                                for (int i = 0; i < logArray.length(); i ++) {
                                    JSONObject jsonLog = (JSONObject) logArray.get(i);
                                    LogItem log = JsonUtils.parseLogItem(jsonLog);
                                    if (log != null) {
                                        // A cached face image is reused only when the row's stored
                                        // URL is non-empty and equal to the new one; a changed URL
                                        // leaves faceImage null, so the adapter downloads the
                                        // image.
                                        Cursor c = db.get("log", log.id);

                                        if (c.getCount() > 0) {
                                            c.moveToFirst();
                                            String image_url = c.getString(c.getColumnIndex("image_url"));
                                            if (!image_url.isEmpty() && image_url.equals(log.image_url)) {
                                                byte[] imgBytes = c.getBlob(c.getColumnIndex("data"));
                                                log.faceImage = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                                            }
                                        }
                                        c.close();

                                        // With mLastId 0 the list is being filled from empty, so
                                        // entries are appended. Otherwise each new entry goes in
                                        // at its index in the response, which puts the batch at
                                        // the front in server order; for example, three new logs
                                        // land at 0, 1 and 2, ahead of the older ones.
                                        if (mLastId == 0) {
                                            DataHolder.getInstance().addLog(log);
                                        } else {
                                            DataHolder.getInstance().addLog(i, log);
                                        }
                                    }
                                }

                                // Clears the lock's log_count once the batch is merged; search
                                // here is the fragment's own method.
                                mActivity.getLockItem().log_count = 0;
                                LogListFragment.this.search();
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

                        mSwipeRefreshLayout.setRefreshing(false);
                        mActivity.setEnableTab(true);
                    }
                }
        );
    }

    class LogListViewAdapter extends RecyclerView.Adapter<LogListViewAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_log_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Holders are recycled, so each branch below sets every field it shows, and the face
            // view's tag is reset to the new position.
            holder.mItem = mLogFilterList.get(position);

            SimpleDateFormat formatter;
            // Header rows show the day, or the today string when the date is today.
            if (holder.mItem.isSection) {
                holder.mSectionLayout.setVisibility(View.VISIBLE);
                formatter = new SimpleDateFormat("yyyy年MM月dd日");
                if (DateUtils.isToday(holder.mItem.created_at)) {
                    holder.mDateView.setText(R.string.today);
                } else {
                    holder.mDateView.setText(formatter.format(holder.mItem.created_at));
                }
            } else {
                holder.mSectionLayout.setVisibility(View.GONE);
            }

            holder.mTitleView.setText(holder.mItem.user_name);
            // Default description, replaced below when auth_mode and success_info match a known
            // case.
            holder.mContentView.setText("人脸识别开锁");

            formatter = new SimpleDateFormat("HH:mm");
            holder.mTimeView.setText(formatter.format(holder.mItem.created_at));
            holder.mFaceView.setBorderWidth(5);
            // Uses the same failure codes as the open_fail filter, which get a red border and the
            // lock icon; any other code gets the primary colour and the unlock icon.
            if (holder.mItem.success_info == 0 || holder.mItem.success_info == 3 || holder.mItem.success_info == 6) {
                holder.mFaceView.setBorderColor(Color.RED);
                holder.mLockView.setImageResource(R.drawable.ico_lock);
            } else {
                holder.mFaceView.setBorderColor(getResources().getColor(R.color.colorPrimary));
                holder.mLockView.setImageResource(R.drawable.ico_unlock);
            }

            // downloadWithPicasso compares this tag with its position when the image arrives, so a
            // bitmap for a row that has since been recycled is dropped.
            holder.mFaceView.setTag(position);
            if (holder.mItem.auth_mode == 0) { // password, card, key
                holder.mFaceView.setImageResource(R.drawable.face_placeholder);
                if (holder.mItem.success_info == 0 || holder.mItem.success_info == 1) {
                    holder.mContentView.setText(R.string.pass_open_lock);
                } else if (holder.mItem.success_info == 3 || holder.mItem.success_info == 4) {
                    holder.mContentView.setText(R.string.card_open_lock);
                } else if (holder.mItem.success_info == 5) {
                    holder.mContentView.setText(R.string.key_open_lock);
                }
            } else if (holder.mItem.auth_mode == 1) { // face, remote
                // faceImage is set only by loadLogs, from the local table; without it the image is
                // fetched.
                if (holder.mItem.faceImage != null) {
                    holder.mFaceView.setImageBitmap(holder.mItem.faceImage);
                } else {
                    downloadWithPicasso(position, holder.mItem, holder.mFaceView);
                }

                if (holder.mItem.success_info == 0 || holder.mItem.success_info == 1) {
                    holder.mContentView.setText(R.string.face_open_lock);
                } else if (holder.mItem.success_info == 6 || holder.mItem.success_info == 7) {
                    holder.mContentView.setText(R.string.remote_open_lock);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mLogFilterList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final RelativeLayout mSectionLayout;
            public final TextView mDateView;
            public final TextView mTitleView;
            public final TextView mContentView;
            public final TextView mTimeView;
            public final ImageView mLockView;
            public final CircleImageView mFaceView;
            public LogItem mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mSectionLayout = (RelativeLayout) view.findViewById(R.id.layout_section);
                mDateView = (TextView) view.findViewById(R.id.txt_date);
                mTitleView = (TextView) view.findViewById(R.id.txt_title);
                mContentView = (TextView) view.findViewById(R.id.txt_log_desc);
                mTimeView = (TextView) view.findViewById(R.id.txt_time);
                mLockView = (ImageView)view.findViewById(R.id.img_lock);
                mFaceView = (CircleImageView) view.findViewById(R.id.img_face);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mContentView.getText() + "'";
            }
        }
    }

    /**
     * Loads logItem's image into imageView and caches it in the table that loadLogs reads. The
     * plain view tag holds the row position and the keyed tag R.id.img_face holds the target, so
     * neither overwrites the other.
     */
    private void downloadWithPicasso(final int position, final LogItem logItem, final ImageView imageView) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // On a match the bitmap is shown and stored as JPEG at quality 100 under the log
                // id along with its URL. The row is updated if one exists and inserted otherwise.
                if ((int)imageView.getTag() == position) {
                    imageView.setImageBitmap(bitmap);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    byte[] bytes = stream.toByteArray();
                    ContentValues values = new ContentValues();
                    values.put("id", logItem.id);
                    values.put("image_url", logItem.image_url);
                    values.put("data", bytes);
                    Cursor cached = db.get("log", logItem.id);
                    boolean stored = cached.getCount() > 0;
                    cached.close();
                    if (stored) {
                        db.update(values, "log", logItem.id);
                    } else {
                        db.insert(values, "log");
                    }
                } else {
                    // A mismatch means the view now shows another row, so the bitmap is neither
                    // shown nor cached.
                    Log.e(TAG, String.format("%d:%d", (int)imageView.getTag(), position));
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                imageView.setImageDrawable(errorDrawable);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                imageView.setImageDrawable(placeHolderDrawable);
            }
        };
        // Picasso holds its targets weakly, so the view keeps this one alive until it is rebound.
        imageView.setTag(R.id.img_face, target);
        Picasso.with(getContext()).load(logItem.image_url)
                .placeholder(R.drawable.face_placeholder)
                .error(R.drawable.face_placeholder).into(target);
    }
}
