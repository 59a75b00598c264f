package com.cyririo.android.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.home.NotificationView;
import com.cyririo.android.server.NewsService;

/**
 * Compound view that inflates notification_button into itself and shows an icon with a count text.
 * As a NotificationView, it shows a count on addNotification and blanks and hides the text on
 * clearNotification. The text starts as "0", and until the first call, its visibility is whatever
 * the layout declares.
 */
public class NotificationButton extends RelativeLayout implements NotificationView {

	private TextView notifications;
	private ImageView icon;
	
	public NotificationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_button, this);

		notifications = (TextView) findViewById(R.id.notificationCountText);
		notifications.setText("0");
		icon = (ImageView) findViewById(R.id.buttonBackground);
	}
	
	@Override
	public void addNotification(NewsService.UpdateTypeCount count) {
		notifications.setText(count.getCount());
		notifications.setVisibility(View.VISIBLE);
	}
	
	public void setIcon(int resourceId) {
		icon.setImageResource(resourceId);
	}

	@Override
	public void clearNotification() {
		notifications.setText("");
		// INVISIBLE rather than GONE keeps the text's space in the layout, so the button does not
		// change size when cleared.
		notifications.setVisibility(View.INVISIBLE);
	}

}
