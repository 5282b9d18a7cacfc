/*
 * A list item built by hand, not by Gson: an id and a title fixed at construction and a selection
 * flag that can be toggled, with value equality over all three.
 */
package com.ralvenix.objects;

import kotlin.jvm.internal.Intrinsics;

public final class SelectionRes {
    private int id;
    private String title;
    /**
     * The only field that changes after construction; equals and hashCode include it, so remove an
     * instance from any hash-based set or map before toggling it and re-add it afterwards.
     */
    private boolean isSelected;

    public SelectionRes(int id, String title, boolean isSelected) {
        this.id = id;
        this.title = title;
        this.isSelected = isSelected;
    }

    // isSelected defaults to false
    public SelectionRes(int id, String title) {
        this(id, title, false);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SelectionRes) {
                SelectionRes res = (SelectionRes) other;
                if (id == res.id && Intrinsics.areEqual(title, res.title) && isSelected == res.isSelected) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: id 1, null title, not selected gives (31+0)*31 + 0 = 961.
        int result = id * 31;
        result = (result + (title != null ? title.hashCode() : 0)) * 31;
        return result + (isSelected ? 1 : 0);
    }

    @Override
    public String toString() {
        return "SelectionRes(id=" + id + ", title=" + title + ", isSelected=" + isSelected + ")";
    }

    public final int getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public final void setSelected(boolean selected) {
        isSelected = selected;
    }
}
