/*
 * Abstract base for score rows. It inflates the layout named by the subclass into itself and
 * stores an integer value and a label, which subclasses also display.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public abstract class MissionScoreCardItem extends LinearLayout {

    private int xpValue;
    private String itemLabel;
    
    public MissionScoreCardItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // getContentResource runs during super construction, before subclass field initialisers
        // have run.
        inflater.inflate(this.getContentResource(), this);
    }

    public void setValue(int xpValue) {
       this.xpValue = xpValue;
    }
    
    /**
     * Percentages share the xpValue field, so getXpValue returns whichever of setValue or
     * setPercentValue ran last.
     */
    public void setPercentValue(int percentValue) {
        this.xpValue = percentValue;
    }


    public int getXpValue() {
        return xpValue;
    }

    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    protected abstract int getContentResource();
    
}
