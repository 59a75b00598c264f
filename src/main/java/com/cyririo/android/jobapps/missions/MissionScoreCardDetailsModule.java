/*
 * Titled card view that reads its label and title text size from ScoreCardModule XML attributes.
 * It then appends child views to its content layout with uniform padding and an optional divider
 * after each one. The attributes are stored in fields first and applied to the title once the
 * title view has been found.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

public class MissionScoreCardDetailsModule extends LinearLayout {

    private TextView titleView;
    private String moduleLabel;
    private float titleTextSize = -1;
    LinearLayout contentLayout;
    
    public MissionScoreCardDetailsModule(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        inflater.inflate(R.layout.score_card_details_module, this);
        
        try {
            // Any exception while reading attributes is only logged; the view is still built with
            // a null label and a size of -1.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScoreCardModule);
            
            int N = typedArray.getIndexCount();             
            for (int i = 0; i < N; ++i)           
            {         
                int attr = typedArray.getIndex(i);             
                // getIndex returns a position within the ScoreCardModule styleable array, so 0 and
                // 1 are its first two attributes; any other index is ignored.
                switch (attr)         
                { 
                    // module label attribute
                    case 0:
                        String item = typedArray.getString(attr);
                        setModuleLabel(item);
                        break;
                        
                    // title text size attribute
                    case 1:
                        float textSize = typedArray.getDimension(attr, -1);
                        // titleView is still null at this point, so setTitleTextSize only stores
                        // the value; it is applied as pixels further down.
                        setTitleTextSize(textSize);
                        break;
                }
            }
            
            typedArray.recycle(); 
        } catch (Exception e) {
            CyririoErrorHelper.logException("SPRING", null, e);
        }
        
        contentLayout = ((LinearLayout) findViewById(R.id.content));
        
        titleView = ((TextView) findViewById(R.id.scoreCardDetailsTitle));
        titleView.setText(getModuleLabel());
        
        // -1 means "not set". Any other value, including 0, is applied in pixels, the unit
        // getDimension returned.
        if (titleTextSize > -1) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }
        
        

    }
    
    public void addItem(View item) {
        addItem(item, false);
    }
    
    
    public void addItem(View item, Boolean showDivider) {
        // The same parameters, full width and wrap-content height, are shared by the item and by
        // its divider.
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        // Left and right use the site padding; top and bottom use the margin dimensions. Each
        // value is truncated to whole pixels.
        item.setPadding((int) getResources().getDimension(R.dimen.scoreItemSitePadding), (int) getResources().getDimension(R.dimen.scoreItemTopMargin),
                (int) getResources().getDimension(R.dimen.scoreItemSitePadding), (int) getResources().getDimension(R.dimen.scoreItemBottomMargin));
        item.setLayoutParams(params);

        contentLayout.addView(item);        
        
        if (showDivider) {
            ImageView divider = new ImageView(getContext());
            divider.setLayoutParams(params);
            divider.setScaleType(ImageView.ScaleType.FIT_XY);
            divider.setImageResource(R.drawable.divider_mission_information);
            contentLayout.addView(divider);
        }
    }

    public String getModuleLabel() {
        return moduleLabel;
    }

    public void setModuleLabel(String itemType) {
        this.moduleLabel = itemType;
        
        if (titleView != null) titleView.setText(itemType);
    }
    
    /**
     * After construction this calls setTextSize(float), which reads the value as sp. A value of 24
     * here gives 24sp, while the same 24 from XML gives 24px.
     */
    public void setTitleTextSize(float textSize) {
        titleTextSize = textSize;
        
        if (titleView != null) titleView.setTextSize(textSize);
    }

    public float getTitleTextSize() {
        return titleTextSize;
    }
    
}
