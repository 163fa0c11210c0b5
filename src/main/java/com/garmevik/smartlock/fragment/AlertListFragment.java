/*
 * Shows one lock's alerts in a pull-to-refresh list grouped by day. search rebuilds
 * mAlertFilterList from the alerts held in DataHolder. It keeps only the current lock's entries
 * and, in search mode, only those inside the chosen date range whose type label matches a checked
 * tag, and it records the highest id seen. loadAlerts passes that id to the server request, stores
 * the reply in DataHolder and calls search again, so the view is always rebuilt from the shared
 * store. reload may arrive before the view exists, in which case mStartReloading defers it until
 * onCreateView.
 */
package com.garmevik.smartlock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.activity.LockActivity;
import com.garmevik.smartlock.data.AlertItem;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.FilterTag;
import com.garmevik.smartlock.rest.RestCallback;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.DateUtils;
import com.garmevik.smartlock.utils.JsonUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertListFragment extends Fragment {
    private static final String TAG = "AlertListFragment";

    /**
     * Cast in onCreate, so the fragment works only inside LockActivity. It supplies the lock id,
     * filter tags, date ranges and search mode.
     */
    private LockActivity mActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AlertListViewAdapter mAlertListAdapter;

    /**
     * Rows bound by the adapter. They reference DataHolder's own AlertItem objects, so the
     * isSection flags set by sortList are written onto the shared items.
     */
    private ArrayList<AlertItem> mAlertFilterList = null;
    /**
     * Highest id among this lock's stored alerts, recomputed by every search. A value of 0 makes
     * loadAlerts append results instead of inserting them at the front.
     */
    private int mLastId = 0;
    /**
     * Set when reload runs before onCreateView has created the refresh layout, so the load starts
     * once the view exists.
     */
    private boolean mStartReloading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        mActivity = (LockActivity)getActivity();
        mAlertFilterList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_alert_list, container, false);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        mAlertListAdapter = new AlertListViewAdapter();
        recyclerView.setAdapter(mAlertListAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view;
        // A manual pull disables tab switching until the callback of loadAlerts enables it again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mActivity.setEnableTab(false);
                loadAlerts();
            }
        });

        if (mStartReloading) {
            // The reload asks only for entries newer than the last id that search finds.
            search();
            // mSwipeRefreshLayout is already assigned here, so reload clears the flag and starts
            // the load instead of deferring again.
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
    }

    /**
     * Starts a server sync when the view exists, and otherwise only sets the flag. The spinner and
     * the tab lock are posted to the UI thread's queue, while loadAlerts is issued at once.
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
            loadAlerts();
        } else {
            mStartReloading = true;
        }
    }

    /**
     * Without two selected days, start and end both stay at the current time, but they are only
     * compared when two days exist. The bounds are inclusive, because only created_at values
     * strictly before start or after end are dropped.
     */
    public void search() {
        Date start = new Date();
        Date end = new Date();

        ArrayList<FilterTag> searchTagArray = mActivity.getAlertTags();
        ArrayList<CalendarDay> searchDateArray = mActivity.getDateRanges();

        if (searchDateArray.size() >= 2) {
            start = searchDateArray.get(0).getDate();
            end = DateUtils.getEnd(searchDateArray.get(1).getDate());
        }

        mAlertFilterList.clear();
        mLastId = 0;
        // The lock-id check comes first, so mLastId tracks this lock only. The id is raised even
        // for entries that the filters below drop.
        for (AlertItem item : DataHolder.getInstance().getAlertList()) {
            if (item.lock_id != mActivity.getLockId()) continue;

            if (mLastId < item.id) mLastId = item.id;

            // In search mode an alert is kept only when its label from AlertItem.getType equals a
            // checked tag's name; with no tags nothing is kept. The break stops one alert being
            // added twice when several tags match.
            if (mActivity.getSearchMode()) {
                if (searchDateArray.size() >= 2) {
                    if (item.created_at.getTime() < start.getTime() ||
                            item.created_at.getTime() > end.getTime()) {
                        continue;
                    }
                }

                for (FilterTag filterTag: searchTagArray) {
                    String type = AlertItem.getType(getContext(), item.type);
                    if (type.equals(filterTag.name) && filterTag.checked) {
                        mAlertFilterList.add(item);
                        break;
                    }
                }
            } else {
                mAlertFilterList.add(item);
            }
        }

        // Headers must be computed on the final filtered order and before notifyDataSetChanged, so
        // that bound rows read the new flags.
        sortList();
        mAlertListAdapter.notifyDataSetChanged();
    }

    // Marks the first item of each day as a section header
    private void sortList() {
        // Each item is compared with the last header rather than with the previous item, so the
        // list must already be ordered by day. Days of Mon, Tue, Mon would produce three headers.
        // An empty list never enters the loop, so the null sectionItem is never read.
        AlertItem sectionItem = null;
        for (int i = 0; i < mAlertFilterList.size(); i++) {
            AlertItem item = mAlertFilterList.get(i);

            if (i == 0) {
                item.isSection = true;
                sectionItem = item;
            } else {
                if (DateUtils.isSameDay(item.created_at, sectionItem.created_at)) {
                    item.isSection = false;
                } else {
                    item.isSection = true;
                    sectionItem = item;
                }
            }
        }
    }

    /**
     * With mLastId at 0 each item is appended in response order. Otherwise item i goes to index i:
     * with stored ids 10 and 9 and a reply of 12 and 11, the list becomes 12, 11, 10, 9. Ids that
     * are already stored are skipped by addAlert.
     */
    private void loadAlerts() {
        RestManager.getInstance().getAlets(mActivity.getLockId(), mLastId, 0, 300, new RestCallback() {
            @Override
            public void completed(JSONObject json) {
                try {
                    if (json.getString("result").equals("success")) {
                        JSONArray data = json.getJSONArray("data");

                        // An empty batch still counts as success, so the badge reset and search
                        // below still run after the toast.
                        if (data.length() == 0) {
                            Toast.makeText(getContext(), R.string.no_sync_data, Toast.LENGTH_LONG).show();
                        }

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = (JSONObject)data.get(i);
                            AlertItem alertItem = JsonUtils.parseAlertItem(item);

                            // Entries for which parseAlertItem returns null are skipped and still
                            // use up their index i.
                            if (alertItem == null) continue;

                            if (mLastId == 0) {
                                DataHolder.getInstance().addAlert(alertItem);
                            } else {
                                DataHolder.getInstance().addAlert(i, alertItem);
                            }
                        }

                        // Resets the alert badge on the activity's current lock, and only after a
                        // successful response.
                        mActivity.getLockItem().alert_count = 0;
                        search();
                    } else {
                        // On a non-success result DataHolder is left unchanged, and the server
                        // message, mapped through JsonUtils.parseMessage, is logged and shown.
                        String msg = json.getString("message");
                        Log.e(TAG, msg);
                        Toast.makeText(getContext(), JsonUtils.parseMessage(getContext(), msg), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }

                // Runs after success, a server error or a JSON error alike, so the tabs come back
                // and the spinner stops in each case that reaches the callback.
                mActivity.setEnableTab(true);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Binds mAlertFilterList rows, showing the date header only on rows flagged isSection.
     */
    class AlertListViewAdapter extends RecyclerView.Adapter<AlertListViewAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final RelativeLayout mSectionLayout;
            public final TextView mDateView;
            public final TextView mTitleView;
            public final TextView mTimeView;

            public AlertItem mItem;

            public ViewHolder(View view) {
                super(view);

                mView = view;
                mSectionLayout = (RelativeLayout)view.findViewById(R.id.layout_section);
                mDateView = (TextView)view.findViewById(R.id.txt_date);
                mTitleView = (TextView) view.findViewById(R.id.txt_title);
                mTimeView = (TextView) view.findViewById(R.id.txt_time);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_alert_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AlertListViewAdapter.ViewHolder holder, int position) {
            holder.mItem = mAlertFilterList.get(position);

            // Both branches set visibility, because recycled holders keep the previous row's
            // state.
            if (holder.mItem.isSection) {
                holder.mSectionLayout.setVisibility(View.VISIBLE);
                // Headers use a fixed year, month and day pattern with Chinese unit characters,
                // except for today, which shows the today string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                if (DateUtils.isToday(holder.mItem.created_at)) {
                    holder.mDateView.setText(R.string.today);
                } else {
                    holder.mDateView.setText(sdf.format(holder.mItem.created_at));
                }
            } else {
                holder.mSectionLayout.setVisibility(View.GONE);
            }

            holder.mTitleView.setText(AlertItem.getType(getContext(), holder.mItem.type));

            // Shows the hour and minute of created_at in 24-hour form, in the device's default
            // time zone.
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
            holder.mTimeView.setText(sdf2.format(holder.mItem.created_at));
        }

        @Override
        public int getItemCount() {
            return mAlertFilterList.size();
        }
    }
}
