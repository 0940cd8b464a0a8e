/*
 * Two-state call control button that inflates a title-and-icon layout into itself and shows one of
 * two titles and icons depending on its activated flag. XML attributes supply both titles, both
 * icons, the initial state and whether the active icon gets a background. setActivated updates
 * both the platform activated state and the local copy, then redraws through updateState.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellanix.tng.consumer.R;

public class CallPanelButton extends FrameLayout {

    private String inactiveTitle;
    private String activeTitle;
    private @DrawableRes int inactiveIcon;
    private @DrawableRes int activeIcon;

    private TextView titleView;
    private ImageView iconView;
    private boolean activated = false;
    private boolean showBackground = true;

    public CallPanelButton(Context context) {
        super(context);
        initView(null);
    }

    public CallPanelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public CallPanelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    // Initialization

    private void initView(AttributeSet attrs) {
        // Attaching to this makes the inflated children part of this frame, which the findViewById
        // calls below rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.call_button, this, true);

        titleView = (TextView) findViewById(R.id.btn_title);
        iconView = (ImageView) findViewById(R.id.btn_icon);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Without attributes, as with the code-only constructor, the titles stay null and the icon
        // ids stay 0.
        if (attrs != null) {
            TypedArray buttonStyle = getContext().obtainStyledAttributes(attrs, R.styleable.CallPanelButton);

            // Values are read by position from the CallPanelButton styleable. Missing icons
            // default to 0, activated to false and the background to true.
            inactiveTitle = buttonStyle.getString(1);
            activeTitle = buttonStyle.getString(3);
            inactiveIcon = buttonStyle.getResourceId(0, 0);
            activeIcon = buttonStyle.getResourceId(2, 0);
            activated = buttonStyle.getBoolean(4, false);
            showBackground = buttonStyle.getBoolean(5, true);

            // The TypedArray is returned for reuse, so it must not be read after this.
            buttonStyle.recycle();
        }
        // Goes through the override rather than updateState, so the platform activated state also
        // matches the attribute.
        setActivated(activated);
    }

    // States


    private void updateState() {
        // Cleared first so that switching from active to inactive, or with showBackground off,
        // leaves no panel background behind.
        iconView.setBackgroundResource(0);
        if (activated) {
            titleView.setText(activeTitle);
            iconView.setImageResource(activeIcon);
            if (showBackground) {
                iconView.setBackgroundResource(R.drawable.panel_button_bg);
            }
        } else {
            titleView.setText(inactiveTitle);
            iconView.setImageResource(inactiveIcon);
            iconView.setBackgroundResource(0);
        }
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        this.activated = activated;
        updateState();
    }

}
