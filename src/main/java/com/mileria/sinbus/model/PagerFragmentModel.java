/*
 * Holds a page's two tab drawables, fixed at construction, and its fragment, which setFragment can
 * replace. The drawables suit CustomTab's setIcon and setDeactivateIcon. The test base reaches a
 * page's view through getFragment.
 */
package com.mileria.sinbus.model;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

/**
 * One page of the main pager: its tab icons (selected and not) and its fragment.
 */
public class PagerFragmentModel {
    private final Drawable icon;
    private final Drawable deactivateIcon;
    private Fragment fragment;

    public PagerFragmentModel(Drawable icon, Drawable deactivateIcon, Fragment fragment) {
        this.icon = icon;
        this.deactivateIcon = deactivateIcon;
        this.fragment = fragment;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Drawable getDeactivateIcon() {
        return deactivateIcon;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
