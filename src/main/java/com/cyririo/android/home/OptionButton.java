/*
 * A reusable option row. It is a RelativeLayout that inflates more_item into itself and shows an
 * icon, a label, a numeric badge and a right arrow. The constructor first reads the optional
 * iconSrc and label XML attributes, then inflates and injects the child views, and only then
 * applies the icon and label, because both setters need the injected views. setNotificationCount
 * stores the count, clamps it at zero and shows the badge only when the count is positive.
 */
package com.cyririo.android.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

public class OptionButton extends RelativeLayout {

    private static final String TAG = OptionButton.class.getName();

    @InjectView(R.id.label) protected TextView optionDescription;
    @InjectView(R.id.icon) protected ImageView optionIcon;
    @InjectView(R.id.notificationText) protected TextView notificationText;
    @InjectView(R.id.back_arrow) protected ImageView rightArrow;

    private int notificationCount;
    /**
     * Default icon, kept when the XML gives no iconSrc.
     */
    private int iconResource = R.drawable.profile_user_info_icon_bkg;
    /**
     * Stays null when no label attribute is set, so the row shows empty text.
     */
    protected String labelResource;

    public OptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.IconLabelStyle);
            // getIndexCount counts only the attributes actually set on this view, so unset ones
            // keep their defaults.
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                // attribute 0 is the icon, attribute 1 the label
                switch (attr) {
                    case R.styleable.IconLabelStyle_iconSrc:
                        iconResource = a.getResourceId(attr,
                                R.drawable.profile_user_info_icon_bkg);
                        break;
                    case R.styleable.IconLabelStyle_label:
                        labelResource = a.getString(attr);
                        break;
                    default:
                        break;
                }
            }
            // Returns the TypedArray to the framework once both attributes are read.
            a.recycle();
        }catch (Exception e){
            // Any failure while reading attributes is logged, and construction goes on with the
            // default icon and label.
            CyririoErrorHelper.logException("SPRING", null, e);
        }

        LayoutInflater mInflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.more_item, this);
        // Must follow inflate, since the views being bound exist only after more_item has been
        // added to this layout.
        ButterKnife.inject(this);
        setIconResource(iconResource);
        setButtonText(labelResource);
    }

    public void setIconResource(int i)
    {
        // The drawable is set as the icon view's background, not as its image source.
        optionIcon.setBackground(this.getResources().getDrawable(i));
    }

    public void setButtonText(String s)
    {
        optionDescription.setText(s);
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount)
    {
        this.notificationCount = notificationCount;
        // Negative counts become 0. For example, -3 is stored as 0 and hides the badge, while 5
        // shows "5".
        if(this.notificationCount < 0){
            this.notificationCount = 0;
        }
        // The text is set even when the badge is about to be hidden, so a hidden badge always
        // holds the current count.
        notificationText.setText(String.valueOf(this.notificationCount));
        if(this.notificationCount == 0){
            notificationText.setVisibility(View.GONE);
        }else{
            notificationText.setVisibility(View.VISIBLE);
        }
    }

    public void setRightArrowVisibility(int visibility){
        rightArrow.setVisibility(visibility);
    }

}
