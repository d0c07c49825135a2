/*
 * An image tab that CustomTabHost creates through newTab and numbers through addTab. A click
 * passes the tab's position back to the host. The host calls setSelected, which redraws the tab
 * through update. The setters return the tab, so calls can be chained.
 */
package com.mileria.sinbus.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * One tab of a CustomTabHost. Shows its icon at full opacity when selected, and its deactivate
 * icon dimmed otherwise, so tabs given the same drawable for both still differ.
 */
@SuppressLint("ViewConstructor")
public class CustomTab extends ImageView {
    /**
     * Stays -1 until the host's addTab assigns the index, and clicks before that are ignored; the
     * host also reads listener directly.
     */
    int position = -1;
    TabSelectionListener listener;
    private Drawable icon, deactivateIcon;

    CustomTab(Context context, final CustomTabHost host) {
        super(context);
        // 12 dp of padding; at density 2 that is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setScaleType(ScaleType.CENTER_INSIDE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position >= 0) {
                    host.setSelectedNavigationItem(position);
                }
            }
        });
        // With no icons set yet and not selected, the tab shows nothing, at 40% alpha.
        update();
    }

    public CustomTab setIcon(Drawable icon) {
        this.icon = icon;
        update();
        return this;
    }

    public CustomTab setDeactivateIcon(Drawable deactivateIcon) {
        this.deactivateIcon = deactivateIcon;
        update();
        return this;
    }

    public CustomTab setTabListener(TabSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        update();
    }

    private void update() {
        // A null drawable clears the image, so a tab with only one icon set is blank in the other
        // state.
        setImageDrawable(isSelected() ? icon : deactivateIcon);
        setAlpha(isSelected() ? 1.0f : 0.4f);
    }
}
