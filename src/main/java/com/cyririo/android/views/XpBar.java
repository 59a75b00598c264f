/*
 * Draws a vertical gauge whose filled height is proportional to where CurentXp lies between
 * MinimumXp and MaximumXp. It also draws a rim at the fill level, a frame with ellipses at the top
 * and bottom, and slanted tick marks. The bar is drawn at the fixed offsets xs and ys. Those
 * offsets are static, so every instance shares them. The setters validate against each other, so
 * call SetMinimumXp, then SetMaximumXp, then SetCurentXp. A change shows on the next draw.
 */
package com.cyririo.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/* 
 * This class is used to custom draw the xp bar 
 */
public class XpBar extends View
{
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillerCapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int barHeight;
	private int barWidth;
	private static float xs = 10.0f;
	private static float ys = 15.0f;
	
	public long CurentXp;
	public long MinimumXp;
	public long MaximumXp;

	public XpBar(Context context) 
	{
		super(context);
		outlinePaint.setColor(0xFFFFFFFF);
		outlinePaint.setStrokeWidth(3);
		outlinePaint.setStyle(Paint.Style.STROKE);

		mFillerPaint.setColor(0xAA1100FF);
		mFillerPaint.setStrokeWidth(1);
		
		mFillerCapPaint.setStyle(Paint.Style.FILL);
		mFillerCapPaint.setColor(0xFF6266CF);
		mFillerCapPaint.setStrokeWidth(1);
		
		barHeight = 240;
		barWidth = 50;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
        
    	// Example: min 100, max 200, current 150 and height 240 give a ratio of 0.5 and 120 filled
    	// pixels. While min equals max (both start at 0), 0/0 is NaN, which casts to 0, so only
    	// the rim is drawn.
    	double ratio = CurentXp - MinimumXp;
    	
    	ratio = ratio / (double)(MaximumXp - MinimumXp);
    	
    	int filledXp = (int)( barHeight * ratio );
    	
    	if(filledXp != 0)
    	{
    		//the inner xp fill
        	canvas.drawRect(				
        		new RectF(xs + 2,ys + barHeight - filledXp,xs + barWidth - 2,ys + barHeight), 
        		mFillerPaint);
        	
        	//the circular xp fill
        	canvas.drawArc(
    			new RectF(xs + 1,ys + barHeight - 7, xs + barWidth - 1, ys + barHeight + 7), 
    			(float)0, (float)180, 
    			false, 
    			mFillerPaint);
    	}
        	
    	//the elliptical xp fill cap
    	canvas.drawArc(
			new RectF(xs, ys + barHeight - filledXp - 8, xs + barWidth, ys + barHeight - filledXp + 10), 
			(float)0, (float)360, 
			false, 
			mFillerCapPaint);

    	//the xp bar frame
    	canvas.drawLine(xs, ys, 				
    			        xs, ys + barHeight, 
    			        outlinePaint);
    	
    	canvas.drawLine(xs + barWidth, ys, 				
		        		xs + barWidth, ys + barHeight, 
		        		outlinePaint);
    	
    	// With the default height of 240, ticks fall every 20 px, at i = 20 to 220. That gives 11
    	// ticks: one large at 120, medium at 60 and 180, and small elsewhere.
    	int tickSize = barHeight / 12;
    	
    	for(int i = tickSize ; i < barHeight - 1 ; i += tickSize)
    	{
    		//large tick
    		if(i == tickSize * 6)
    		{
    			canvas.drawLine(
					xs, 
           			ys + i, 
           			(float)(xs + ((double)barWidth * 0.4)), 
           			(float)(ys + i + ((double)barWidth * 0.2)), 
           			outlinePaint);
    		}
    		else if((float)i / (tickSize * 3) == i / (tickSize * 3))//nearly label size
    		{
    			canvas.drawLine(
					xs, 
            		ys + i, 
            		(float)(xs + ((double)barWidth * 0.3)), 
            		(float)(ys + i + ((double)barWidth * 0.15)), 
            		outlinePaint);
    		}
    		else//"micro" size
    		{
    			canvas.drawLine(
					xs, 
					ys + i, 
					(float)(xs + ((double)barWidth * 0.2)), 
					(float)(ys + i + ((double)barWidth * 0.1)), 
					outlinePaint);
    		}
    	}
		
		// drawArc angles from 0 to 180 run clockwise from 3 o'clock, so this is the lower half of
		// the bottom ellipse. The call at the top draws a full ellipse.
		canvas.drawArc(
			new RectF(xs, ys + barHeight - 10, xs + barWidth, ys + barHeight + 8), 
			(float)0, (float)180, 
			false, 
			outlinePaint);

        canvas.drawArc(
    			new RectF(xs, ys - 8, xs + barWidth, ys + 10), 
    			(float)0, (float)360, 
    			false, 
    			outlinePaint);
	}
	
	public boolean SetWidth(int width)
	{
		if(width > 0)
		{
			barWidth = width;
			return true;
		}
		return false;
	}
	
	public boolean SetHeight(int height)
	{
		if(height > 0)
		{
			barHeight = height;
			return true;
		}
		return false;
	}
	
	/**
	 * Zero and negative minimums are rejected.
	 */
	public boolean SetMinimumXp(long min)
	{
		if( min > 0)
		{
			MinimumXp = min;
			return true;
		}
		return false;
	}
	
	/**
	 * The maximum must be strictly above the current minimum, which keeps the divisor in onDraw
	 * positive.
	 */
	public boolean SetMaximumXp(long max)
	{
		if( max > MinimumXp )
		{
			MaximumXp = max;
			return true;
		}
		return false;
	}
	
	/**
	 * Values outside the current range are rejected, and the old value is kept.
	 */
	public boolean SetCurentXp(long current)
	{
		if( current >= MinimumXp && current <=  MaximumXp )
		{
			CurentXp = current;
			return true;
		}
		return false;
	}
	
	public void SetOutlineColor(int color)
	{
		outlinePaint.setColor(color);
	}
	
	public void SetOutlineThickness(int thickness)
	{
		outlinePaint.setStrokeWidth(thickness);
	}
	
	public void SetFillerColor(int color)
	{
		mFillerPaint.setColor(color);
	}
	
	public void SetFillerCapCollor(int color)
	{
		mFillerCapPaint.setColor(color);
	}
}
