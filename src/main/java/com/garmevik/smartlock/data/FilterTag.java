package com.garmevik.smartlock.data;

/**
 * A search filter tag: its name is shown, and checked says whether it lets items through.
 */
public class FilterTag {
    public int id;
    public String name;
    public boolean checked;

    public FilterTag(int id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }
}
