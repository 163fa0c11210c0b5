/*
 * Builds one checkbox per filter tag, replacing any earlier ones, and reports each check change by
 * tag name to a single listener.
 */
package com.garmevik.smartlock.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garmevik.smartlock.data.FilterTag;

import java.util.List;

/**
 * A group of checkable tags, one per filter tag.
 */
public class TagGroup extends LinearLayout {

    public interface OnTagCheckedListener {
        void onTagChecked(String tag, boolean checked);
    }

    private OnTagCheckedListener mListener = null;

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagCheckedListener(OnTagCheckedListener listener) {
        mListener = listener;
    }

    public void setTags(List<FilterTag> tags) {
        // Clearing first means that calling setTags again shows only the new list, not the old one
        // and the new one together.
        removeAllViews();
        for (FilterTag tag : tags) {
            final CheckBox box = new CheckBox(getContext());
            box.setText(tag.name);
            // The initial state is set before the change listener is attached, so building the
            // group reports nothing to the listener.
            box.setChecked(tag.checked);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mListener != null) {
                        // Only the name is reported, read back from the box's text; the tag's id
                        // is not passed on.
                        mListener.onTagChecked(box.getText().toString(), isChecked);
                    }
                }
            });
            addView(box);
        }
    }
}
