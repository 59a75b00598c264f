package com.cyririo.android.profile.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyririo.android.R;

import java.text.DecimalFormat;

/**
 * Square text view that shows a statistic as three upper-cased lines: name, value with an optional
 * percent sign, and description, with the value enlarged. Callers set the name, value, description
 * and three flags through the setters, then call generateText, which builds the text and picks the
 * background color. Nothing on screen changes until generateText runs.
 */
public class StatsView extends TextView
{
	private String name;
	private double value;
	private String description;
	private boolean hasPercent = false;
	private boolean hasDecimals = false;
	private boolean changesColor = false;

	public StatsView(Context context)
	{
		super(context);
	}

	public StatsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public StatsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void generateText()
	{
		String percentString = "";
		String statValue = "";
		DecimalFormat formatter;
		
		if (hasDecimals)
		{
			formatter = new DecimalFormat("#0.0");
		}
		else
		{
			formatter = new DecimalFormat("###,###");
		}
		
		// The color test uses the raw value, so 0.90 itself is red and 0.91 is green.
		if (changesColor)
		{
			if (value > .90)
			{
				this.setBackgroundColor(getResources().getColor(R.color.cyririoGreen));
			}
			else
			{
				this.setBackgroundColor(getResources().getColor(R.color.cyririoRed));
			}
		}
		else
		{
			this.setBackgroundColor(getResources().getColor(R.color.cyririoBlue));
		}
		
		if (hasDecimals)
		{
			// With decimals the value is treated as a fraction, so 0.875 becomes 87.5; without
			// decimals it is rounded with grouping, so 12345.6 becomes 12,346.
			statValue = formatter.format(value * 100);
		}
		else
		{
			statValue = formatter.format(value);
		}
		
		if (hasPercent)
		{
			percentString = "%\n";
		}
		else
		{
			percentString = "\n";
		}
		
		// NaN is replaced before the span is built, so the span covers exactly the -- text.
		if (Double.isNaN(value))
		{
			statValue = "--";
		}
		
		// Name and description must be set first, since both are upper-cased here.
		String display = name.toUpperCase() + "\n" + statValue + percentString + description.toUpperCase();
		SpannableStringBuilder builder2 = new SpannableStringBuilder(display);
		// The span starts after the name and its newline and ends after the value, so the percent
		// sign stays at normal size.
		builder2.setSpan(new RelativeSizeSpan(2.3f), name.length() + 1, name.length() + statValue.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(builder2);
	}
	
	/**
	 * Always measures as a square whose side is the size from the width spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    //Snap to width
	    setMeasuredDimension(width, width);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isHasPercent()
	{
		return hasPercent;
	}

	public void setHasPercent(boolean hasPercent)
	{
		this.hasPercent = hasPercent;
	}

	public boolean isHasDecimals()
	{
		return hasDecimals;
	}

	public void setHasDecimals(boolean hasDecimals)
	{
		this.hasDecimals = hasDecimals;
	}

	public boolean isChangesColor()
	{
		return changesColor;
	}

	public void setChangesColor(boolean changesColor)
	{
		this.changesColor = changesColor;
	}
}
