/*
 * Shows one lock's log list, alert list and settings as three pages of a ViewPager, driven by both
 * swiping and three tab buttons. The lock is looked up by the "lock_id" intent extra in
 * DataHolder, and this shared LockItem holds the page to show and the badge counts read here. The
 * fragments read the search text, the filter tags and the date range back through the public
 * getters. Every change in the search view calls search(), which forwards to whichever list page
 * is current. setTabbarState keeps the tab colours, menu items, search-view tags and fragment
 * reloads in step with the selected page.
 */
package com.garmevik.smartlock.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.custom.view.CustomViewPager;
import com.garmevik.smartlock.custom.view.MaterialSearchView;
import com.garmevik.smartlock.custom.view.TagGroup;
import com.garmevik.smartlock.data.AlertItem;
import com.garmevik.smartlock.data.DataHolder;
import com.garmevik.smartlock.data.FilterTag;
import com.garmevik.smartlock.data.LockItem;
import com.garmevik.smartlock.fragment.AlertListFragment;
import com.garmevik.smartlock.fragment.LockSettingFragment;
import com.garmevik.smartlock.fragment.LogListFragment;
import com.garmevik.smartlock.utils.DBHelper;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class LockActivity extends BaseActivity implements View.OnClickListener,
                                                          ViewPager.OnPageChangeListener {

    @SuppressWarnings("unused")
    private static final String TAG = "LockActivity";

    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Taken from DataHolder rather than copied, so writes to show_tab and show_count persist in
     * the shared object after this activity finishes.
     */
    private LockItem mLockItem;
    private int      mLockId;
    private boolean  mSearchMode = false;
    private String   mSearchText = "";

    /**
     * Each list is built once in initFilterTags and edited in place by the tag listener; the
     * fragments see these same objects through the getters.
     */
    private ArrayList<FilterTag> mLogTags    = new ArrayList<>();
    private ArrayList<FilterTag> mAlertTags  = new ArrayList<>();
    /**
     * Holds either nothing or exactly two days, the first and last of the selected range.
     */
    private ArrayList<CalendarDay> mDateRanges = new ArrayList<>();

    private MaterialSearchView mSearchView;
    private MenuItem           mSearchItem;
    private MenuItem           mSaveItem;

    private TextView   titleView;

    private ViewPager   mViewPager;

    private Button      tabSetting;
    private Button      tabAlert;
    private Button      tabLog;

    private TextView    txtAlertBadge;
    private TextView    txtLogBadge;

    private LogListFragment    logFragment;
    private AlertListFragment  alertFragment;
    private LockSettingFragment settingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "onCreate");
        setContentView(R.layout.activity_lock);
        setupToolbar();
        setupSearchView();

        // A missing extra gives -1, which is passed to DataHolder unchanged.
        mLockId = getIntent().getIntExtra("lock_id", -1);
        mLockItem = DataHolder.getInstance().getLock(mLockId);

        assert mLockItem != null;
        setTitle(mLockItem.name);

        initFilterTags();

        DBHelper.getInstance(this); // init database
        // The fragment fields are filled before the adapter below is created, because getItem only
        // returns these fields.
        logFragment      = (LogListFragment) restoredPage(0, new LogListFragment());
        alertFragment    = (AlertListFragment) restoredPage(1, new AlertListFragment());
        settingFragment  = (LockSettingFragment) restoredPage(2, new LockSettingFragment());

        // show_count is zero only on the first creation for this LockItem; incrementing it means
        // later recreations skip this initial reload of both lists.
        if(mLockItem.show_count == 0) {
            mLockItem.show_count ++;
            logFragment.reload();
            alertFragment.reload();
        }

        // The adapter hands out the three fragment instances found or created above, so they must
        // exist before this line.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        // tabbar control
        txtLogBadge     = (TextView) findViewById(R.id.txt_log_badge);
        txtAlertBadge   = (TextView) findViewById(R.id.txt_alert_badge);

        tabLog          = (Button)findViewById(R.id.tab_log);
        tabAlert        = (Button)findViewById(R.id.tab_alert);
        tabSetting      = (Button)findViewById(R.id.tab_setting);

        tabLog.setOnClickListener(this);
        tabAlert.setOnClickListener(this);
        tabSetting.setOnClickListener(this);
    }

    /**
     * After a recreation the fragment manager has restored the pages under the pager adapter's
     * tags, and the adapter shows those; a new fragment is used only when none was restored.
     */
    private Fragment restoredPage(int position, Fragment created) {
        // FragmentPagerAdapter's default item id is the position, so with container id C page 1 is
        // restored under "android:switcher:C:1".
        Fragment restored = getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
        return restored != null ? restored : created;
    }

    /**
     * Alert tag id 3 is labelled with alert type 4, so alert tag ids and type indexes differ for
     * that entry; log tag ids 0 to 6 follow the list order.
     */
    private void initFilterTags() {
        mAlertTags.add(new FilterTag(0, AlertItem.getType(this, 0), true));
        mAlertTags.add(new FilterTag(1, AlertItem.getType(this, 1), true));
        mAlertTags.add(new FilterTag(2, AlertItem.getType(this, 2), true));
        mAlertTags.add(new FilterTag(3, AlertItem.getType(this, 4), true));

        mLogTags.add(new FilterTag(0, getString(R.string.open_success),    true));
        mLogTags.add(new FilterTag(1, getString(R.string.open_fail),       true));
        mLogTags.add(new FilterTag(2, getString(R.string.face_open_lock),  true));
        mLogTags.add(new FilterTag(3, getString(R.string.card_open_lock),  true));
        mLogTags.add(new FilterTag(4, getString(R.string.pass_open_lock),  true));
        mLogTags.add(new FilterTag(5, getString(R.string.key_open_lock),   true));
        mLogTags.add(new FilterTag(6, getString(R.string.remote_open_lock),true));
    }

    private void setupSearchView() {
        mSearchView = (MaterialSearchView) findViewById(R.id.search);
        mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // The flag is set before setEnableTab(false), and it is cleared before
                // setEnableTab(true) on close, because that method refuses to re-enable while the
                // flag is set.
                mSearchMode = true;
                setEnableTab(false);
                LockActivity.this.search();
            }

            @Override
            public void onSearchViewClosed() {
                mSearchMode = false;
                setEnableTab(true);
                LockActivity.this.search();
            }
        });
        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchText = query;
                LockActivity.this.search();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchText = newText;
                LockActivity.this.search();
                return false;
            }
        });
        mSearchView.setOnRangeSelectedListener(new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
                mDateRanges.clear();
                // Only the ends of the selection are kept: for five selected days, entries 0 and 4
                // are stored; a single day or none leaves the range empty.
                if(dates.size() >= 2) {
                    mDateRanges.add(dates.get(0));
                    mDateRanges.add(dates.get(dates.size()-1));
                }
                LockActivity.this.search();
            }
        });
        mSearchView.setOnTagCheckedListener(new TagGroup.OnTagCheckedListener() {
            @Override
            public void onTagChecked(String tag, boolean checked) {
                // Tags are matched by display name, so every tag with that name is updated; on the
                // settings page nothing changes, and search() then does nothing either.
                if(mViewPager.getCurrentItem() == 0) {
                    for(FilterTag item: mLogTags) {
                        if(item.name.equals(tag)) item.checked = checked;
                    }
                }
                else if(mViewPager.getCurrentItem() == 1) {
                    for(FilterTag item: mAlertTags) {
                        if(item.name.equals(tag)) item.checked = checked;
                    }
                }
                LockActivity.this.search();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lock, menu);
        // Relies on menu_lock listing the search item first and the save item second.
        mSearchItem = menu.getItem(0);
        mSaveItem   = menu.getItem(1);
        mSearchView.setMenuItem(mSearchItem);

        // This repeats setTabbarState's menu rule, because that method may have run before the
        // menu existed while these items were still null.
        if(mViewPager.getCurrentItem() != 2) {
            mSearchItem.setVisible(true);
            mSaveItem.setVisible(false);
        }
        else {
            mSearchItem.setVisible(false);
            mSaveItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Saving is passed to the settings fragment only while page 2 is shown; the event
            // still goes on to the superclass.
            if(mViewPager.getCurrentItem() == 2) {
                settingFragment.saveLock();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        // Restores the page last chosen for this lock; values above 2 leave the pager where it is.
        // setTabbarState also reloads the list on that page when its badge count is above zero.
        if(mLockItem.show_tab <= 2) {
            mViewPager.setCurrentItem(mLockItem.show_tab);
            setTabbarState(mLockItem.show_tab);
        }
        showBadgeNumber();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.tab_log:
                showLogFragment();
                break;
            case R.id.tab_alert:
                showAlertFragment();
                break;
            case R.id.tab_setting:
                showSettingFragment();
                break;
        }
    }

    public int getLockId() {
        return mLockId;
    }

    public LockItem getLockItem() {
        return mLockItem;
    }

    public boolean getSearchMode() {
        return mSearchMode;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public ArrayList<FilterTag> getLogTags() { return mLogTags;}

    public ArrayList<FilterTag> getAlertTags() { return mAlertTags;}

    public ArrayList<CalendarDay> getDateRanges() { return mDateRanges;}

    /**
     * Public entry that redraws both badges and reloads only the current list, and only when its
     * count is positive; the settings page is never reloaded.
     */
    public void refresh() {
        showBadgeNumber();

        // try to reload current fragment's data
        // only when its badge count is above zero
        if(mViewPager.getCurrentItem() == 0 && mLockItem.log_count > 0) {
            logFragment.reload();
        }
        if(mViewPager.getCurrentItem() == 1 && mLockItem.alert_count > 0) {
            alertFragment.reload();
        }
    }

    /**
     * Page 2 has no search, so changes made on the settings page are not applied until the user
     * returns to a list page.
     */
    private void search() {
        if(mViewPager.getCurrentItem() == 0) {
            logFragment.search();
        }
        else if(mViewPager.getCurrentItem() == 1) {
            alertFragment.search();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the tab bar when the count is zero or
     * negative.
     */
    private void showBadgeNumber() {
        if(mLockItem.log_count > 0) {
            txtLogBadge.setVisibility(View.VISIBLE);
            txtLogBadge.setText(String.valueOf(mLockItem.log_count));
        }
        else {
            txtLogBadge.setVisibility(View.INVISIBLE);
        }

        if(mLockItem.alert_count > 0) {
            txtAlertBadge.setVisibility(View.VISIBLE);
            txtAlertBadge.setText(String.valueOf(mLockItem.alert_count));
        }
        else {
            txtAlertBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Storing the state in show_tab is what lets onResume reopen the same page. The menu items are
     * null until onCreateOptionsMenu has run, hence the checks.
     */
    private void setTabbarState(int state) {
        mLockItem.show_tab = state;

        if(mSearchItem != null)
            mSearchItem.setVisible(state != 2);

        if(mSaveItem != null)
            mSaveItem.setVisible(state == 2);

        switch(state) {
            case 0:
                tabLog.setBackgroundResource(R.color.tab_normal_color);
                tabAlert.setBackgroundResource(R.color.tab_disabled_color);
                tabSetting.setBackgroundResource(R.color.tab_disabled_color);

                if(mLockItem.log_count > 0) logFragment.reload();

                // The search view gets this page's tag list, so the tag listener edits the list
                // that matches the current page.
                mSearchView.setTags(mLogTags);
                mSearchView.setHint(getString(R.string.input_user_name));
                mSearchView.enableInput(true);
                break;
            case 1:
                tabLog.setBackgroundResource(R.color.tab_disabled_color);
                tabAlert.setBackgroundResource(R.color.tab_normal_color);
                tabSetting.setBackgroundResource(R.color.tab_disabled_color);

                if(mLockItem.alert_count > 0) alertFragment.reload();

                mSearchView.setTags(mAlertTags);
                // Text input is turned off on the alert page, so only tags and dates filter
                // alerts.
                mSearchView.setHint("");
                mSearchView.enableInput(false);
                break;
            // The search view keeps the tags of the previous list page; its menu item is hidden
            // here instead.
            case 2:
                tabLog.setBackgroundResource(R.color.tab_disabled_color);
                tabAlert.setBackgroundResource(R.color.tab_disabled_color);
                tabSetting.setBackgroundResource(R.color.tab_normal_color);

                break;
        }
    }

    private void showLogFragment() {
        // setCurrentItem fires onPageSelected only when the page actually changes; the explicit
        // call covers tapping the current tab, so on a real change setTabbarState, and any reload,
        // runs twice.
        mViewPager.setCurrentItem(0);
        setTabbarState(0);
    }

    private void showAlertFragment() {
        mViewPager.setCurrentItem(1);
        setTabbarState(1);
    }

    private void showSettingFragment() {
        mViewPager.setCurrentItem(2);
        setTabbarState(2);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setTabbarState(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // pass enable state of tabbar to viewpager and buttons
    public void setEnableTab(boolean state) {
        if(mSearchMode && state) return;
        ((CustomViewPager)mViewPager).setPagingEnabled(state);
        tabLog.setEnabled(state);
        tabAlert.setEnabled(state);
        tabSetting.setEnabled(state);

        showBadgeNumber();
    }

    /**
     * Returns the activity's own fragment fields instead of creating pages; a position outside 0
     * to 2 yields null.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position) {
                case 0:
                    fragment = logFragment;
                    break;
                case 1:
                    fragment = alertFragment;
                    break;
                case 2:
                    fragment = settingFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

}
