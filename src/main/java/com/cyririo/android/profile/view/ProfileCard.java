package com.cyririo.android.profile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A titled card of the profile and report screens. The title comes from android:text or
 * setTitle; a modifier icon (with its listener) can sit at the right of the title. The views the
 * card holds, from the layout or added later, go below the title, and removeAllViews clears only
 * them.
 */
public class ProfileCard extends LinearLayout {

    private final TextView titleView;
    private final ImageView modifierView;
    private final LinearLayout content;

    public ProfileCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTypeface(null, Typeface.BOLD);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(a.getText(0));
        a.recycle();
        header.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        modifierView = new ImageView(context);
        modifierView.setVisibility(GONE);
        header.addView(modifierView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        super.addView(body, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content = body;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (content == null) {
            super.addView(child, index, params);
        } else {
            content.addView(child, index, params);
        }
    }

    @Override
    public void removeAllViews() {
        content.removeAllViews();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setModifierDrawable(Drawable drawable) {
        modifierView.setImageDrawable(drawable);
        modifierView.setVisibility(drawable != null ? VISIBLE : GONE);
    }

    public void setModifierListener(OnClickListener listener) {
        modifierView.setOnClickListener(listener);
    }
}
