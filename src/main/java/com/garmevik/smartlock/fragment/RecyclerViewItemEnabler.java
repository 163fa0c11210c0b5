/*
 * Declares two queries: whether every item is enabled, and whether the item at a position is.
 */
package com.garmevik.smartlock.fragment;

public interface RecyclerViewItemEnabler {
    public boolean isAllItemsEnabled();
    public boolean getItemEnabled(int position);
}
