/*
 * Label-and-value row whose value is shown either as text or as an icon. setData and setIcon each
 * make their own view visible and hide the other, so whichever is called last decides what the row
 * shows, while the label is set on its own. The constructor inflates the layout and caches the
 * three child views for the getters and setters.
 */
package com.cyririo.android.auditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;

public class AuditInformationField extends LinearLayout
{
	private TextView label;
	private TextView data;
	private ImageView icon;

	public AuditInformationField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.audit_info_field, this);

		// Child views are looked up once here and reused by every getter and setter.
		label = (TextView) findViewById(R.id.auditInfoLabel);
		data = (TextView) findViewById(R.id.auditInfoData);
		icon = (ImageView) findViewById(R.id.auditInfoIcon);
	}

	public String getLabel()
	{
		return (String) label.getText();
	}

	public void setLabel(String label)
	{
		this.label.setText(label);
	}

	public String getData()
	{
		return (String) data.getText();
	}

	public void setData(String data)
	{
		this.data.setText(data);
		// Showing text hides any icon set before.
		this.icon.setVisibility(View.GONE);
		this.data.setVisibility(View.VISIBLE);
	}

	public ImageView getIcon()
	{
		return this.icon;
	}

	public void setIcon(int icon)
	{
		this.icon.setImageResource(icon);
		// Showing an icon hides the text view, though its text is kept.
		this.icon.setVisibility(View.VISIBLE);
		this.data.setVisibility(View.GONE);
	}

}
