/*
 * Compound view that inflates the provisioning description box layout into itself and shows a name
 * and a description, both set at construction and changeable later through the two setters.
 */
package com.cyririo.android.resources;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;

public class ProvisioningDescriptionBox extends LinearLayout {

	private TextView nameText, descriptionText;
	
	/**
	 * There is no (Context, AttributeSet) constructor, so layout XML cannot inflate this view; it
	 * has to be built in code with its title and desc.
	 */
	public ProvisioningDescriptionBox(Context context, AttributeSet attrs, String title, String desc) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.provisioning_description_box, this);
		nameText = (TextView) this.findViewById(R.id.nameText);
		descriptionText = (TextView) this.findViewById(R.id.descriptionText);
		
		nameText.setText(title);
		descriptionText.setText(desc);
	}
	
	public void setNameText(String content){
		nameText.setText(content);
	}
	
	public void setDescriptionText(String content){
		descriptionText.setText(content);
	}
	

}
