/*
 * Wraps one PopupWindow around a TextView inflated from tooltip_popup. setText changes the text
 * and show drops the popup below the anchor. The popup closes itself on a tap on the text or
 * outside it.
 */
package com.mileria.sinbus.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mileria.sinbus.R;

/**
 * A small hint shown under an anchor view; a tap on it or outside it closes it.
 */
public class TooltipPopup {
    private final PopupWindow popup;
    private final TextView textView;

    public TooltipPopup(Context context) {
        // Inflated with no parent, so the root's layout params are dropped and the popup's
        // wrap-content size applies.
        textView = (TextView) LayoutInflater.from(context).inflate(R.layout.tooltip_popup, null);
        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches reach the popup only when it has a background.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void show(View anchor) {
        // showAsDropDown does nothing when the popup is already showing.
        popup.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }
}
