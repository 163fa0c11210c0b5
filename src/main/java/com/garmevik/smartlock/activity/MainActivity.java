/*
 * Shows the list of locks in a swipe-to-refresh list and routes to the add-device, lock detail,
 * scan and request screens. loadLocks fetches all locks through RestManager, turns each JSON entry
 * into a LockItem whose timeout comes from SharedPreferences, and replaces the list held by the
 * DataHolder singleton. The adapter keeps no copy of its own; it reads that shared list on every
 * bind and count. While a load is in flight the rows are disabled. The callback then stops the
 * spinner, re-enables the rows and opens RequestActivity if DataHolder reports valid requests.
 */
package com.garmevik.smartlock.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.LockItem;
import com.garmevik.smartlock.data.ReqItem;
import com.garmevik.smartlock.fragment.RecyclerViewItemEnabler;
import com.garmevik.smartlock.rest.RestCallback;
import com.garmevik.smartlock.rest.RestManager;
import com.garmevik.smartlock.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";
    /**
     * Created in onCreate before the first loadLocks call, because the load callback and onResume
     * both call into it.
     */
    private LockListViewAdapter mLockListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shown only while the loaded lock list is empty, so adding a device from the empty screen
     * needs no menu.
     */
    private FloatingActionButton fabAdd;
    /**
     * Custom toolbar text view; setTitle writes here instead of the action bar title, which
     * setupToolbar clears.
     */
    private TextView titleView;
    private static final String PREFS_NAME = "SmartLock";
    /**
     * Prefix of the per-lock preference key; the lock id is appended, so lock 7 is stored under
     * "LOCK_TIMEOUT7".
     */
    private static final String LOCK_TIMEOUT = "LOCK_TIMEOUT";
    /**
     * Opened in onCreate before loadLocks so the callback can read each lock's stored timeout.
     */
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before setTitle, because setTitle uses titleView, which setupToolbar assigns.
        setupToolbar();
        setTitle(getString(R.string.title_main_list));

        fabAdd = (FloatingActionButton) findViewById(R.id.fab);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AddDeviceActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        RecyclerView rv = (RecyclerView) findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));

        mLockListAdapter = new LockListViewAdapter();
        rv.setAdapter(mLockListAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layout_swipe);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rows are disabled so they can't be tapped while the list is being replaced; the
                // load callback turns them back on.
                mLockListAdapter.setAllItemsEnabled(false);
                loadLocks();
            }
        });
        // setRefreshing is posted so it runs after the layout is attached, so the spinner shows
        // for the first load started just below.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        loadLocks();
    }

    @Override
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // The navigation icon closes this activity outright; it does not open the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
    }

    @Override
    protected void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it count toward the
        // double-press exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            exit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bRet = false;

        int id = item.getItemId();

        // Only the add action is handled here; any other item falls through to the superclass
        // result.
        if (id == R.id.action_add) {
            bRet = true;
            Intent intent = new Intent(MainActivity.this, AddDeviceActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        return bRet ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted once the list is in front.
        manager.cancelAll();

        // Rebinds the rows from the current DataHolder list, which is the only source the adapter
        // reads.
        mLockListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Only the camera entry opens a screen; the drawer is closed for every item selected.
        if (id == R.id.nav_camera) {
            Intent intent = new Intent(MainActivity.this, ScanActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Starts at 0, so the first back press is always far more than 300 ms after it and only shows
     * the toast.
     */
    private long mExitTime = 0L;
    private void exit()
    {
        long currentTimeMillis = System.currentTimeMillis();
        // A second press within 300 ms finishes the activity. For example, presses at t=1000 and
        // t=1200 exit, while t=1000 and t=1400 show the toast again and restart the window from
        // 1400.
        if (currentTimeMillis - mExitTime > 300L)
        {
            Toast.makeText(this, R.string.message_exit_program, Toast.LENGTH_SHORT).show();
            mExitTime = currentTimeMillis;
        }
        else
        {
            finish();
        }
    }

    /**
     * Public hook that redraws the rows from DataHolder without fetching from the server.
     */
    public void refresh(){
        mLockListAdapter.notifyDataSetChanged();
    }

    private void checkRequest(){
        // Opens the request screen only while DataHolder holds at least one valid request; it runs
        // after each lock load.
        if(DataHolder.getInstance().getVaildReqList().size() > 0) {
            Intent intent = new Intent(MainActivity.this, RequestActivity.class);
            MainActivity.this.startActivity(intent);
        }
    }

    private void testRequest(){
        try {
            JSONObject jsonData = new JSONObject("{\"created_at_server\":\"2017-02-03 08:09:38\",\"lock_id\":\"4\",\"image_url\":\"http:\\/\\/203.0.113.10\\/smarthome\\/photos\\/83ef436a-66b6-4c4b-997b-a99e936be0b0.jpg\",\"created_at\":\"2017-2-3 11:28:49\",\"id\":837,\"lock_name\":\"\\uc9c0\\uc6b0\\uae30\"}");
            ReqItem req = JsonUtils.parseReqItem(jsonData);
            req.created_at = new Date();
            DataHolder.getInstance().addReq(req);

            JSONObject jsonData2 = new JSONObject("{\"created_at_server\":\"2017-02-06 14:12:19\",\"lock_id\":\"22\",\"image_url\":\"http:\\/\\/203.0.113.10\\/smarthome\\/photos\\/e26ca1e7-e185-45ae-8d11-97b58a31c275.jpg\",\"created_at\":\"2017-2-6 14:12:17\",\"id\":849,\"lock_name\":\"\\uc2dc\\ud5d8\\uae30\\ub300\"}");
            ReqItem req2 = JsonUtils.parseReqItem(jsonData2);
            req2.created_at = new Date();
            DataHolder.getInstance().addReq(req2);

            Intent intent = new Intent(MainActivity.this, RequestActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    private void loadLocks(){
        RestManager.getInstance().getAllLocks(new RestCallback() {
            @Override
            public void completed(JSONObject result) {
                try {
                    ArrayList<LockItem> locklist = new ArrayList<>();
                    // Any result other than "success" is reported through the server message. The
                    // existing DataHolder list is then left untouched.
                    if(result.getString("result").equals("success")){
                        JSONArray locks = result.getJSONArray("data");
                        for(int i = 0; i < locks.length(); i++){
                            JSONObject jsonLock = (JSONObject)locks.get(i);
                            LockItem lock = new LockItem();
                            lock.name = jsonLock.getString("lock_name");
                            lock.sn = jsonLock.getString("sn");
                            lock.id = jsonLock.getInt("id");
                            lock.ringtone = jsonLock.getInt("ringtone");
                            lock.volume = jsonLock.getInt("volume");
                            // Uses the locally stored timeout for this lock id, or 30 when none
                            // has been saved.
                            lock.timeout = mPrefs.getInt(LOCK_TIMEOUT + String.valueOf(lock.id), 30);
                            locklist.add(lock);
                        }
                        // The whole shared list is swapped, not merged, so locks missing from the
                        // response disappear from the list.
                        DataHolder.getInstance().replaceLockList(locklist);
                        mLockListAdapter.notifyDataSetChanged();

                        // Checks the list as stored in DataHolder after the swap.
                        if(DataHolder.getInstance().getLockList().size() > 0)
                            fabAdd.setVisibility(View.INVISIBLE);
                        else
                            fabAdd.setVisibility(View.VISIBLE);
                    }
                    else{
                        String msg = result.getString("message");
                        Log.e(TAG, msg);
                        Toast.makeText(MainActivity.this, JsonUtils.parseMessage(MainActivity.this, msg), Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException ex){
                    // A malformed response drops out of the loop before replaceLockList, so a
                    // partly parsed list is never stored.
                    ex.printStackTrace();
                }

                // Runs after both the success and the failure paths, so the spinner always stops
                // and rows are re-enabled.
                mSwipeRefreshLayout.setRefreshing(false);
                mLockListAdapter.setAllItemsEnabled(true);

                checkRequest();
            }
        });
    }

    /**
     * Adapter over DataHolder's lock list. It also carries one flag that enables or disables every
     * row at once during refreshes.
     */
    class LockListViewAdapter extends RecyclerView.Adapter<LockListViewAdapter.ViewHolder> implements RecyclerViewItemEnabler {
        /**
         * False at start, so rows stay disabled until the first load completes.
         */
        private boolean mAllEnabled = false;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_lock_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The holder keeps the LockItem so the click listener uses the lock bound at the time
            // of the click.
            holder.mItem = DataHolder.getInstance().getLockList().get(position);
            holder.mTitleView.setText(holder.mItem.name);
            holder.mView.setEnabled(mAllEnabled);

            // The badge shows the sum of log and alert counts; for example, 2 logs plus 3 alerts
            // shows "5". A zero total hides the badge but keeps its space.
            int total = holder.mItem.log_count + holder.mItem.alert_count;
            if(total > 0){
                holder.mBadgeView.setVisibility(View.VISIBLE);
                holder.mBadgeView.setText(String.valueOf(total));
            }
            else{
                holder.mBadgeView.setVisibility(View.INVISIBLE);
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, LockActivity.class);
                    // LockActivity gets only the numeric lock id and has to look the lock up
                    // itself.
                    intent.putExtra("lock_id", holder.mItem.id);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        }

        @Override
        public int getItemCount() {
            return DataHolder.getInstance().getLockList().size();
        }

        public boolean isAllItemsEnabled(){
            return mAllEnabled;
        }
        public boolean getItemEnabled(int position){
            return true;
        }
        public void setAllItemsEnabled(boolean enable){
            mAllEnabled = enable;
            // Rebinds every row so onBindViewHolder reapplies the new enabled state to each row
            // view.
            notifyItemRangeChanged(0, getItemCount());
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mTitleView;
            public final TextView mBadgeView;
            public LockItem mItem;

            public ViewHolder(View view) {
                super(view);

                mView = view;
                mTitleView = (TextView) view.findViewById(R.id.txt_name);
                mBadgeView = (TextView) view.findViewById(R.id.txt_badge);
            }
        }
    }
}
