/*
 * Builds a reusable settings row by inflating its layout into itself and setting up the children
 * once, in the constructor, from the XML attributes. Afterwards, callers reach the switch and the
 * badge only through the two getters.
 */
package com.calbevex.easytouch.ui350;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.rey.material.widget.Switch;

/**
 * One row of the main screen: an optional icon, a title, a right-side badge and an optional
 * switch. The XML attributes item_title, item_icon, item_right_icon and item_switch set them up.
 * The badge starts invisible; callers show and hide it.
 */
public class ClientSettingItemView extends RelativeLayout {
    private ImageView iconView;
    private TextView titleView;
    private ImageView rightIcon;
    private Switch itemSwitch;

    public ClientSettingItemView(Context context) {
        this(context, null);
    }

    public ClientSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the layout's children to the row itself, so the
        // lookups below find them. The attributes can only be applied after those lookups.
        inflate(context, R.layout.view_client_setting_item, this);
        iconView = (ImageView) findViewById(R.id.iv_item_icon);
        titleView = (TextView) findViewById(R.id.tv_item_title);
        rightIcon = (ImageView) findViewById(R.id.iv_item_right_icon);
        itemSwitch = (Switch) findViewById(R.id.sw_item_switch);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClientSettingItemView);
        titleView.setText(a.getString(R.styleable.ClientSettingItemView_item_title));
        Drawable icon = a.getDrawable(R.styleable.ClientSettingItemView_item_icon);
        // Without item_icon, the icon is GONE rather than INVISIBLE, so it takes no space. Without
        // item_right_icon, the badge keeps whatever image the layout gives it.
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
        Drawable badge = a.getDrawable(R.styleable.ClientSettingItemView_item_right_icon);
        if (badge != null) {
            rightIcon.setImageDrawable(badge);
        }
        // item_switch defaults to false, so the switch shows only when the XML asks for it. The
        // one-argument constructor passes null attrs, so it gets an empty title, no icon and no
        // switch.
        itemSwitch.setVisibility(a.getBoolean(R.styleable.ClientSettingItemView_item_switch, false)
                ? View.VISIBLE : View.GONE);
        // recycle returns the TypedArray to the shared pool, so it must not be read after this.
        a.recycle();
    }

    public Switch getSwitch() {
        return itemSwitch;
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }
}
