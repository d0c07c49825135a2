/*
 * Called from setSelectedNavigationItem; onTabUnselected comes before onTabSelected.
 */
package com.mileria.sinbus.helper;

/**
 * Told by CustomTabHost when a tab is tapped or selected in code.
 */
public interface TabSelectionListener {
    void onTabSelected(CustomTab tab);

    void onTabUnselected(CustomTab tab);

    void onTabReselected(CustomTab tab);
}
