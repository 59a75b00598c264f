/*
 * Titled container for audit summary content: the constructor inflates the module layout, reads a
 * label from the view's XML attributes in the AuditImageModule styleable and shows it as the
 * title. addItem then appends rows to the inner content layout one after another.
 */
package com.cyririo.android.auditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

public class AuditImageModule extends LinearLayout
{
	private TextView titleView;
	private String moduleLabel;
	LinearLayout contentLayout;

	public AuditImageModule(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(getContext()).inflate(R.layout.audit_summary_module, this);

		try
		{
			// Any exception while reading attributes is logged and construction continues with a
			// null label, which leaves the title empty.
			TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AuditImageModule);

			final int N = attributes.getIndexCount();
			for (int i = 0; i < N; ++i)
			{
				int attr = attributes.getIndex(i);
				switch (attr)
				{
					case (0):
						moduleLabel = attributes.getString(attr);
				}
			}
			// The typed array is recycled once the label has been read.
			attributes.recycle();
		}
		catch (Exception e)
		{
			CyririoErrorHelper.logException("SPRING", null, e);
		}

		contentLayout = (LinearLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.scoreCardDetailsTitle);
		titleView.setText(moduleLabel);

	}

	public void addItem(LinearLayout item)
	{
		// Each item fills the module's width and wraps its height, replacing any layout params it
		// already had.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		item.setLayoutParams(params);
		contentLayout.addView(item);

	}


}
