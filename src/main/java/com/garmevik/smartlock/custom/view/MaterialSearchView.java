/*
 * A panel that inflates its own query field, range-selection calendar and tag group, and forwards
 * their events to listeners set from outside. Showing and closing only toggle visibility, and each
 * also notifies the SearchViewListener. Text edits and the keyboard action go to the
 * OnQueryTextListener, range and tag listeners are handed straight to the calendar and the tag
 * group, and setTags replaces the tags.
 */
package com.garmevik.smartlock.custom.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.data.FilterTag;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.List;

/**
 * Search panel opened by its menu item: a query text, a date range calendar and filter tags.
 * Its close button hides it again.
 */
public class MaterialSearchView extends FrameLayout {

    /**
     * Called on every showSearch and closeSearch, including when the close button is tapped.
     */
    public interface SearchViewListener {
        void onSearchViewShown();
        void onSearchViewClosed();
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);
        boolean onQueryTextChange(String newText);
    }

    private final EditText mEditSearch;
    private final MaterialCalendarView mCalendar;
    private final TagGroup mTagGroup;
    private SearchViewListener mSearchViewListener = null;
    private OnQueryTextListener mQueryTextListener = null;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching the inflated views to this layout (true) makes them its children, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_search, this, true);

        mEditSearch = (EditText) findViewById(R.id.edit_search);
        mCalendar = (MaterialCalendarView) findViewById(R.id.calendar);
        // Range mode lets the user pick a start day and an end day, and the chosen range arrives
        // through setOnRangeSelectedListener.
        mCalendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        mTagGroup = (TagGroup) findViewById(R.id.tag_group);

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke with the whole current text, not only the change; with
                // no listener set, edits are ignored.
                if (mQueryTextListener != null) {
                    mQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With no listener this returns false, so the editor runs its default action;
                // otherwise the listener's answer decides whether the action counts as handled.
                return mQueryTextListener != null
                        && mQueryTextListener.onQueryTextSubmit(v.getText().toString());
            }
        });
        findViewById(R.id.btn_search_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
    }

    public void setMenuItem(MenuItem item) {
        // Replaces any earlier click listener on the item, and returning true marks the click as
        // consumed.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public void showSearch() {
        setVisibility(VISIBLE);
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
        setVisibility(GONE);
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewClosed();
        }
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mQueryTextListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        mCalendar.setOnRangeSelectedListener(listener);
    }

    public void setOnTagCheckedListener(TagGroup.OnTagCheckedListener listener) {
        mTagGroup.setOnTagCheckedListener(listener);
    }

    public void setTags(List<FilterTag> tags) {
        mTagGroup.setTags(tags);
    }

    public void setHint(String hint) {
        mEditSearch.setHint(hint);
    }

    /**
     * Only the text field is disabled; the calendar and the tags stay usable.
     */
    public void enableInput(boolean enable) {
        mEditSearch.setEnabled(enable);
    }
}
