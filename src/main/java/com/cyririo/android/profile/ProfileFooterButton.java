package com.cyririo.android.profile;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

/**
 * Footer tab button with an icon, a background image and a notification counter; the icon is taken
 * from the iconSrc attribute. Both images get the same touch handling. While the button is not
 * toggled, a touch down presses both images, and a touch up releases both and fires this button's
 * click; other events pass through. Once toggled, touches are consumed, so the button no longer
 * clicks. setSelected can only switch the toggle on. The toggle is kept through window focus
 * changes and saved instance state.
 */
public class ProfileFooterButton extends RelativeLayout {

	private TextView notificationCounter;
	private ImageView iconImageView;
	private ImageView backImageView;
	
	private int notificationCount = 0;
	private boolean toggled = false;
	
	/**
	 * Default icon, kept when the iconSrc attribute is absent or cannot be read.
	 */
	private int iconResource = R.drawable.profile_user_info_icon_bkg;

	public ProfileFooterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// If reading the attributes throws, the error is logged and construction continues with
		// the default icon.
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProfileFooterButton);
			int n = a.getIndexCount();
			for (int i = 0; i < n; i++) {
				int attr = a.getIndex(i);

				switch (attr) {
				case R.styleable.ProfileFooterButton_iconSrc:
					iconResource = a.getResourceId(attr, R.drawable.profile_user_info_icon_bkg);
					break;
				}
			}
			a.recycle();
		} catch(Exception e) {
			CyririoErrorHelper.logException("SPRING", null, e);
		}
		
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_notification_button, this);

		notificationCounter = (TextView) findViewById(R.id.notificationCounter);
		iconImageView = (ImageView) findViewById(R.id.icon);
		backImageView = (ImageView) findViewById(R.id.background);

		// Returning false while not toggled lets the image's own touch handling continue after the
		// pressed state is set.
		iconImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!toggled) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iconImageView.setPressed(true);
						backImageView.setPressed(true);
						break;
						
					case MotionEvent.ACTION_UP:
						iconImageView.setPressed(false);
						backImageView.setPressed(false);
						// performClick is called on the button layout, not on the image, so click
						// listeners set on the button are the ones fired.
						performClick();
						break;
						
					}
					
					return false;
				} else {
					return true;
				}
			}
		});
		
		// Same handling as the icon, so a touch on either image presses and releases both
		// together.
		backImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!toggled) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iconImageView.setPressed(true);
						backImageView.setPressed(true);
						break;
						
					case MotionEvent.ACTION_UP:
						iconImageView.setPressed(false);
						backImageView.setPressed(false);
						performClick();
						break;
					}
					return false;
				} else {
					return true;
				}
			}
		});
		
		setIconResource(iconResource);
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// Each time the window regains focus while toggled, the pressed look is applied again to
		// both images.
		if (hasWindowFocus && toggled) {
			setSelected(toggled);
		}
	}

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // The layout's own state is wrapped in a Bundle under "instanceState", next to the toggle
        // flag under "selected".
        Bundle ss = new Bundle();
        ss.putParcelable("instanceState", superState);
        ss.putBoolean("selected", toggled);
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle ss = (Bundle) state;
        // Restoring false calls setSelected(false), which does nothing, so a restore can turn the
        // toggle on but never off.
        setSelected(ss.getBoolean("selected"));
        super.onRestoreInstanceState(ss.getParcelable("instanceState"));
    }
	
	@Override
	public void setSelected(boolean selected) {
		// A false argument is ignored, so once toggled, this button stays toggled for the life of
		// the view.
		if (selected) {
			toggled = selected;
			iconImageView.setPressed(true);
			backImageView.setPressed(true);
		}
	}

	public Boolean getSelected() {
		return toggled;
	}
	
	/**
	 * A count of zero or less hides the counter but keeps the stored count. For example, after
	 * setNotificationCount(3) and then setNotificationCount(0), getNotificationCount still returns
	 * 3.
	 */
	public void setNotificationCount(int count) {
		if (count > 0) {
			notificationCounter.setText(String.valueOf(count));
			notificationCounter.setVisibility(View.VISIBLE);
			notificationCount = count;
		} else {
			clearNotificationCount();
		}
	}
	
	public int getNotificationCount() {
		return notificationCount;
	}
	
	public void clearNotificationCount() {
		// INVISIBLE keeps the counter's space in the layout; the stored count is left unchanged.
		notificationCounter.setVisibility(View.INVISIBLE);
	}
	
	public void setIconResource(int resource) {
		iconImageView.setImageResource(resource);
	}
}
