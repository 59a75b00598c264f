package com.cyririo.android.jobapps.missions;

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

import com.cyririo.android.NotifiableView;
import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

/**
 * This class is for custom buttons inside the mission footer.
 */
public class MissionFooterButton extends RelativeLayout implements NotifiableView, View.OnTouchListener {

    private static final String TAG = MissionFooterButton.class.getName();

    /**
     * The icon for this button.
     */
    private ImageView iconImageView;

    private ImageView backImageView;

    /**
     * The resource id of the icon.
     */
    private int iconResource;

    /**
     * Whether this button is currently toggled or not.
     */
    private boolean toggled;

    /**
     * The notification count of this button
     */
    private int notificationCount;
    
    /**
     * The text view used for notifications.
     */
    private TextView notificationText;

    /**
     * The icon falls back to profile_user_info_icon_bkg when the attribute is absent or reading
     * the attributes throws. The failure is only logged.
     */
    public MissionFooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.toggled = false;

        this.iconResource = R.drawable.profile_user_info_icon_bkg;

        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MissionPageFooterButton);
            final int N = a.getIndexCount();

            for (int i = 0; i < N; ++i) {
                // index of the attribute defined in attrs.xml
                int index = a.getIndex(i);

                switch (index) {
                    // Matches the raw index 0, so the icon attribute must remain the first entry
                    // of the MissionPageFooterButton styleable. Reordering it silently drops the
                    // icon.
                    case 0: {
                        // icon
                    	iconResource = a.getResourceId(index, R.drawable.profile_user_info_icon_bkg);
                        break;
                    }
                }
            }
            a.recycle();
        } catch (Exception e) {
            CyririoErrorHelper.logException("SPRING", null, e);
        }
        
        //inflate the layout resource
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this layout, so initViews can find the child views. initViews must not run
        // before this.
        layoutInflater.inflate(R.layout.mission_page_footer_button, this);
        
        initViews();
        setIconResource(iconResource);
    }
    
    /**
     * Initialize the views.
     */
    private void initViews() {
        iconImageView = (ImageView) findViewById(R.id.icon);
        // Both images share one listener, so a touch on the icon or its background toggles the
        // same state.
        iconImageView.setOnTouchListener(this);

        backImageView = (ImageView) findViewById(R.id.background);
        backImageView.setOnTouchListener(this);
        
        notificationText = (TextView) findViewById(R.id.notificationText);
    }

    /**
     * Toggles the button.
     * 
     * @param newToggle
     *            {@code TRUE} if it should be toggled, {@code FALSE}
     *            otherwise.
     */
    @Override
    public void setSelected(boolean newToggle) {
        this.toggled = newToggle;
        iconImageView.setPressed(toggled);
        backImageView.setPressed(toggled);
    }
    
    /**
     * Whether this button is currently toggled or not.
     * 
     * @return {@code TRUE} if it's toggled, {@code FALSE} otherwise.
     */
    public Boolean getSelected() {
        return this.toggled;
    }

    
    /**
     * Sets the icon used for this button.
     * 
     * @param resourceId the resource id of the icon to set for this button.
     */
    public void setIconResource(int resourceId) {
    	iconImageView.setImageResource(resourceId);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // sanity check
        if (hasFocus && toggled) {
            setSelected(toggled);
        }
    }

    @Override
    public int getNotificationCount() {
        return notificationCount;
    }

    @Override
    public void setNotificationCount(int count) {
        notificationCount = count;
        
        // Negative counts are clamped to 0, which also hides the badge.
        if (notificationCount < 0) {
            notificationCount = 0;
        }

        notificationText.setText(String.valueOf(notificationCount));
        if (notificationCount == 0) {
            notificationText.setVisibility(View.GONE);
        } else {
            notificationText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clearNotifications() {
        setNotificationCount(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean retVal = false;

        switch (v.getId()) {
            case R.id.background:
            case R.id.icon: {
                retVal = handleOnTouchEvent(event);
                break;
            }
            
            default: {
                Log.w(TAG, "Element not supported");
                break;
            }
        }
       
        return retVal;
    }

    /**
     * While toggled, every event is consumed, and on ACTION_UP the button clicks and stays
     * toggled. While untoggled, ACTION_DOWN marks it pressed, ACTION_UP unmarks it and clicks, and
     * false is returned.
     */
    private boolean handleOnTouchEvent(MotionEvent event) {
        boolean retVal = false;

        if (toggled) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
            retVal = true;
        } else {
            switch (event.getAction()) {

                case MotionEvent.ACTION_UP: {
                    setSelected(false);
                    performClick();
                    break;
                }

                case MotionEvent.ACTION_DOWN: {
                    iconImageView.setPressed(true);
                    backImageView.setPressed(true);
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    setSelected(false);
                    break;
                }

                // Every other action, including MOVE, is only logged.
                default: {
                    Log.w(TAG, "Element not supported");
                    break;
                }
            }
        }

        return retVal;
    }
}
