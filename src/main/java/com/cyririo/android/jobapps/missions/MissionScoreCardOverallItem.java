/*
 * Overall score row that shows either XP, a percentage or free text, all in the same itemXpValue
 * view. The stored number comes from the base class.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyririo.android.R;

public class MissionScoreCardOverallItem extends MissionScoreCardItem {

    public MissionScoreCardOverallItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the shown text changes; the stored xpValue keeps its last number.
     */
    public void setStringValue(String stringValue) {
        ((TextView) findViewById(R.id.itemXpValue)).setText(stringValue);
    }
    
    @Override
    public void setValue(int xpValue) {
        super.setValue(xpValue);
        
        ((TextView) findViewById(R.id.itemXpValue)).setText(xpValue + " XP");
    }
    
    @Override
    public void setPercentValue(int percentValue) {
        super.setPercentValue(percentValue);
        
        ((TextView) findViewById(R.id.itemXpValue)).setText(percentValue + "%");
    }

    @Override
    public void setItemLabel(String itemLabel) {
        super.setItemLabel(itemLabel);
        
        ((TextView) findViewById(R.id.itemLabel)).setText(itemLabel);
    }

    @Override
    protected int getContentResource() {
        return R.layout.score_card_overall_item;
    }
    
}
