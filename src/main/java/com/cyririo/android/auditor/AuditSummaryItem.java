/*
 * A summary row inflated from audit_summary_item into this LinearLayout, with a label, a value
 * text and a right arrow. The int value setter picks the colour and arrow from the number, while
 * the String setter leaves the colour alone and shows the arrow only on request.
 */
package com.cyririo.android.auditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;

public class AuditSummaryItem extends LinearLayout
{
    private ImageView arrowRight;

    public AuditSummaryItem(Context context)
    {
        super( context );

        LayoutInflater inflate = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflate.inflate( R.layout.audit_summary_item, this );
        // The arrow is looked up once here; neither setter ever hides it, so once shown it stays
        // visible.
        arrowRight = (ImageView)findViewById(R.id.rightArrow);
    }

    public void setLabelText( String labelText )
    {
        ((TextView)findViewById(R.id.labelText)).setText( labelText );
    }

    public void setPercentageText( int valueText, boolean showPercentSign )
    {
        TextView valueTextView = (TextView)findViewById(R.id.percentageText);
        // Example: 95 turns green, shows the arrow and reads "95%" with the sign; 100 turns green
        // without showing the arrow; 80 keeps its colour and shows the arrow.
        if( valueText >= 90 )
        {
            valueTextView.setTextColor( getResources().getColor( R.color.cyririoGreen));
        }

        if( valueText < 100 )
        {
            arrowRight.setVisibility( View.VISIBLE );
        }

        valueTextView.setText(String.valueOf( valueText ));
        if( showPercentSign )
            valueTextView.append( "%" );
    }

    public void setPercentageText( String valueText, boolean showPercentSign, boolean withArrow )
    {
        TextView valueTextView = (TextView)findViewById(R.id.percentageText);
        valueTextView.setText(valueText);
        if( showPercentSign )
            valueTextView.append( "%" );
        if( withArrow )
            arrowRight.setVisibility( View.VISIBLE );
    }

    public void setValueColor( int color )
    {
        ((TextView)findViewById(R.id.percentageText)).setTextColor( color );
    }

    public void setLabelColor( int color )
    {
        ((TextView)findViewById(R.id.labelText)).setTextColor( color );
    }
}
