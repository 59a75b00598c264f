/*
 * A bottom-bar button view. The constructor reads iconSrc and label from the XML attributes,
 * inflates the item layout into itself, and binds its children. It keeps a badge count in
 * notificationText, hidden at zero, and an asterisk that can hide the number. Touches on the
 * background child set a selected state and call performClick on release, which reaches the click
 * listener the activity sets.
 */
package com.cyririo.android.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotifiableView;
import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

public class GlobalBottomNavigationButton extends RelativeLayout implements NotifiableView, View.OnTouchListener {

    private static final String TAG = GlobalBottomNavigationButton.class.getName();

    @InjectView(R.id.icon)
    ImageView iconImageView;

    @InjectView(R.id.background)
    RelativeLayout relativeLayout;

    @InjectView(R.id.label)
    TextView buttonType;

    @InjectView(R.id.notificationText)
    TextView notificationText;

    @InjectView(R.id.notification_asterisk)
    ImageView notificationAsterisk;

    /**
     * setNotificationCount clamps negative values to 0; incrementCount adds one without clamping.
     */
    private int notificationCount;

    /**
     * Mirrored as the background's pressed look. Once true, touches only forward a release as a
     * click.
     */
    private boolean toggled = false;

    /**
     * Used when the XML gives no iconSrc or reading the attributes fails.
     */
    private int iconResource = R.drawable.profile_user_info_icon_bkg;

    private String labelResource;

    public GlobalBottomNavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // load the icon and label from the attributes set in the xml
        try {
            // The try keeps a bad attribute set from stopping construction; the defaults remain in
            // that case.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconLabelStyle);
            int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.IconLabelStyle_iconSrc:
                        iconResource = a.getResourceId(attr, R.drawable.profile_user_info_icon_bkg);
                        break;
                    case R.styleable.IconLabelStyle_label:
                        labelResource = a.getString(attr);
                        break;
                }
            }
            a.recycle();
        } catch (Exception e) {
            CyririoErrorHelper.logException("SPRING", null, e);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation must come before ButterKnife.inject, which looks the children up inside this
        // view.
        inflater.inflate(R.layout.global_navigation_item, this);
        ButterKnife.inject(this);
        setIconResource(iconResource);
        setButtonText(labelResource);
        // The listener sits on the background child, so onTouch sees that child's id, not this
        // view's.
        relativeLayout.setOnTouchListener(this);
    }

    /**
     * Does not call super, so View's own selected state is untouched; only the flag and the
     * background's pressed look change.
     */
    @Override
    public void setSelected(boolean selected) {
        this.toggled = selected;
        relativeLayout.setPressed(selected);
    }

    public Boolean getSelected() {
        return toggled;
    }

    public void setIconResource(int icon) {
        this.iconImageView.setImageResource(icon);
    }

    public void setButtonText(String text) {
        this.buttonType.setText(text);
    }

    @Override
    public int getNotificationCount() {
        return notificationCount;
    }

    /**
     * Example: -3 is stored as 0 and hides the badge; 4 shows "4".
     */
    @Override
    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;

        if (this.notificationCount < 0) {
            this.notificationCount = 0;
        }
        notificationText.setText(String.valueOf(this.notificationCount));
        if (this.notificationCount == 0) {
            notificationText.setVisibility(View.GONE);
        } else {
            notificationText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clearNotifications() {
        setNotificationCount(0);
    }

    /**
     * Always makes the badge visible, even when its count was hidden at zero or behind the
     * asterisk.
     */
    public void incrementCount() {
        notificationCount++;
        notificationText.setText(String.valueOf(notificationCount));
        notificationText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        switch (view.getId()) {
            case R.id.background:
                result = handleOnTouchEvent(event);
                break;
            default:
                Log.w(TAG, "Element not supported");
                break;
        }
        return result;
    }

    /**
     * In a tap, DOWN sets toggled, so the later UP takes the first branch and clicks once. When
     * not yet selected, false is returned so the background still gets its own touch handling.
     * Other actions such as move are only logged.
     */
    private boolean handleOnTouchEvent(MotionEvent event) {
        if (toggled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    performClick();
                    break;
                default:
                    // do nothing
                    break;
            }
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setSelected(true);
                break;
            case MotionEvent.ACTION_UP:
                setSelected(true);
                performClick();
                break;
            default:
                Log.w(TAG, "Element not supported");
                break;
        }
        return false;
    }

    /**
     * Hides the number; the stored count stays but is not seen.
     */
    public void showNotificationAsterisk() {
        notificationAsterisk.setVisibility(View.VISIBLE);
        notificationText.setVisibility(View.GONE);
    }

    /**
     * notificationText stays hidden until the next non-zero setNotificationCount or
     * incrementCount.
     */
    public void hideNotificationAsterisk() {
        notificationAsterisk.setVisibility(View.GONE);
    }
}
