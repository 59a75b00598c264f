/*
 * Compound row that shows one audit defect: its number, location, item text and who found it. The
 * constructor inflates the row layout into this view, and each setter looks up its TextView by id
 * on every call, so the setters can be called in any order once the row is built.
 */
package com.cyririo.android.auditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;

public class AuditFailureItem extends LinearLayout
{

	public AuditFailureItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The layout is inflated into this row, so its views become children of the row.
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.audit_failure_item, this);
	}

	public void setItemNumber(int item)
	{
		TextView counter = (TextView) findViewById(R.id.counterText);
		// The number is shown as plain decimal text, so 3 appears as "3".
		counter.setText(String.valueOf(item));
	}

	public void setDefectLocation(String defectLocation)
	{
		TextView location = (TextView) findViewById(R.id.locationText);
		location.setText(defectLocation);
	}

	public void setItemDefect(String defect)
	{
		TextView itemText = (TextView) findViewById(R.id.itemText);
		itemText.setText(defect);
	}

	public void setDefectFinder(String finder)
	{
		TextView finderText = (TextView) findViewById(R.id.finderText);
		finderText.setText(finder);
	}

}
