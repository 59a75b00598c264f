/*
 * Score row with a label, an "N XP" value and an icon. Its layout, score_card_details_item, is
 * inflated by the base constructor.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;

public class MissionScoreCardFullItem extends MissionScoreCardItem {

    public MissionScoreCardFullItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setItemLabel(String itemLabel) {
        super.setItemLabel(itemLabel);
        
        ((TextView) findViewById(R.id.itemLabel)).setText(itemLabel);
    }

    @Override
    public void setValue(int xpValue) {
        super.setValue(xpValue);
        
        ((TextView) findViewById(R.id.itemXpValue)).setText(xpValue + " XP");
    }

    public void setIconResource(int iconResource) {
        ((ImageView) findViewById(R.id.scoreItemIcon)).setImageResource(iconResource);
    }
    
    /**
     * Called from the base constructor before this subclass is fully initialised, so it must
     * return a constant and use no subclass fields.
     */
    @Override
    protected int getContentResource() {
        return R.layout.score_card_details_item;
    }
    
}
