/*
 * A compound view that inflates the labeled_icon layout into itself and shows a text label under
 * an image. The label and an intent name come from XML attributes when the view is built. The
 * setters later swap the image or change the label, and setIconLabel keeps the label field in step
 * with the displayed text. The intent name is only stored and returned.
 */
package com.cyririo.android.jobapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

public class LabeledIcon extends LinearLayout {
	private String label;
	private String intent;
	

	/**
	 * Attributes are read before inflation so the label is known when the text view is filled. If
	 * reading them throws, the error is logged and shown as a toast, and the view still inflates,
	 * with a null label.
	 */
	public LabeledIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
        
		if(attrs != null){
			try {
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledIcon);
				
				int attrCount = a.getIndexCount();
		
				// styleable index 1 holds the label, index 0 the intent name
				for (int i = 0; i < attrCount; i++) {
			        int attr = a.getIndex(i);
			        if(attr == 1)
			        	this.label = a.getString(attr);
			        else if(attr == 0)
			        	this.intent = a.getString(attr);
			    }
	
				// Recycling returns the TypedArray for reuse, so it must come after the last
				// getString call.
				a.recycle();
			} catch (Exception e) {
				CyririoErrorHelper.logException(e);
				Toast.makeText(context, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's children to this view, which is why
        // findViewById on this finds iconLabel and iconImage.
        inflater.inflate(R.layout.labeled_icon, this);
       
        TextView text = (TextView) this.findViewById(R.id.iconLabel);
        text.setText(label);
	}
	
	/**
	 * Both overloads look up the image view on each call rather than keeping a reference.
	 */
	public void setIconResource(int r){
		ImageView image = (ImageView) this.findViewById(R.id.iconImage);
        image.setImageResource(r);
	}
	
	public void setIconResource(Drawable d){
		ImageView image = (ImageView) this.findViewById(R.id.iconImage);
		image.setImageDrawable(d);
	}
	
	public void setIconLabel(String s){
		this.label = s;
		TextView text = (TextView) this.findViewById(R.id.iconLabel);
        text.setText(label);
	}
	
	public String getIconLabel(){
		return label;
	}
	
	public String getIntentName(){
		return intent;
	}
	
	
}
