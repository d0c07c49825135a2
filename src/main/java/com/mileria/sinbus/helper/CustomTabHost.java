/*
 * Owns the tab list and the selected index. A click on a CustomTab calls back into
 * setSelectedNavigationItem. That method first updates the tabs' selected states, then tells the
 * old tab's listener and then the new tab's listener.
 */
package com.mileria.sinbus.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab bar: a horizontal row of CustomTabs sharing the width equally. The first tab added starts
 * selected; a tap on a tab selects it through setSelectedNavigationItem.
 */
public class CustomTabHost extends LinearLayout {
    private final List<CustomTab> tabs = new ArrayList<>();
    /**
     * Stays -1 until the first addTab.
     */
    private int selected = -1;

    public CustomTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public CustomTab newTab() {
        return new CustomTab(getContext(), this);
    }

    /**
     * The tab's position is its index. The first tab is marked selected without telling its
     * listener.
     */
    public void addTab(CustomTab tab) {
        // Three adds give positions 0, 1 and 2, with only 0 selected.
        tab.position = tabs.size();
        tabs.add(tab);
        if (selected < 0) {
            selected = tab.position;
        }
        tab.setSelected(tab.position == selected);
        // Width 0 with weight 1 splits the row's width equally among the tabs.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * Selecting the current tab only reports a reselect. The new selection is recorded before the
     * listeners run, so a listener that selects the same position again gets a reselect and does
     * not recurse.
     */
    public void setSelectedNavigationItem(int position) {
        // A position outside 0 to size - 1 makes the list throw.
        CustomTab tab = tabs.get(position);
        if (position == selected) {
            if (tab.listener != null) {
                tab.listener.onTabReselected(tab);
            }
            return;
        }
        CustomTab old = selected >= 0 ? tabs.get(selected) : null;
        selected = position;
        if (old != null) {
            old.setSelected(false);
        }
        tab.setSelected(true);
        // onTabUnselected goes out before onTabSelected, and both run after the views already show
        // the new state.
        if (old != null && old.listener != null) {
            old.listener.onTabUnselected(old);
        }
        if (tab.listener != null) {
            tab.listener.onTabSelected(tab);
        }
    }
}
