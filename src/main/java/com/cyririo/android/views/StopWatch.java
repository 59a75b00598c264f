/*
 * Draws a circular countdown dial on a canvas: an outline ring, a filled pie wedge for the current
 * time, and small and large ticks with labels every 5 units of the duration. The duration is split
 * into slots of 5 units each, rounded up. Each slot gets an equal share of 360 degrees. onMeasure
 * replaces the constructor radius and offsets so that the dial is centred in the measured space,
 * and onDraw reads those fields, duration and currentTime on each redraw.
 */
package com.cyririo.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.cyririo.android.R;

public class StopWatch extends View
{	
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint interiorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pieFillerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int radius;
	private int lineWidth = 2;
	private int textOffset = 6;
	/**
	 * Pulls each label's anchor this many pixels in from the rim, along its direction.
	 */
	private int textPadding = 20;//the shorter this gets, the more towards the edge the numbers will go
	private int tickSize = 6;
	/**
	 * Total length in the same units as the labels; onDraw turns it into one slot per 5 units.
	 */
	private int duration;
	private int currentTime;
	private int left = 20;
	private int top = 20;

	public StopWatch(Context context, int duration, int radius) 
	{
		super(context);
		
		outlinePaint.setColor(getResources().getColor(R.color.stopwatch_outline));
		outlinePaint.setStrokeWidth(lineWidth);
		outlinePaint.setStyle(Paint.Style.STROKE);

		interiorPaint.setColor(0xFFAAAAAA);
		interiorPaint.setStrokeWidth(1);
		interiorPaint.setStyle(Paint.Style.STROKE);
		
		pieFillerPaint.setColor( getResources().getColor(R.color.stopwatch_pie_green) );
		pieFillerPaint.setStyle(Paint.Style.FILL);
		pieFillerPaint.setStrokeWidth(1);
		
		this.duration = duration;
		this.radius = radius;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
        String text;//used for small ticks
        
        int remainder = 0;
        int lSmallWatchSlots;
        
        if(duration % 5 == 0)
        {
        	lSmallWatchSlots = duration / 5;
        }else
        {        	
        	lSmallWatchSlots = duration / 5 + 1;
        	remainder = duration % 5;
        }
        
        // For a duration of 0 this yields Infinity rather than throwing, because it is double
        // division; the guard below returns before the value is used.
        double degreeIncrease = 360 / ((double)lSmallWatchSlots);
        
        // When the duration is not a multiple of 5, the last slot is only partly used, and the pie
        // start moves forward by that fraction of a slot. For duration 12 there are 3 slots,
        // remainder 2 and 120 degrees per slot, so the offset is 2*120/5 = 48 degrees.
        double currentSlotDegreeDouble = (remainder * degreeIncrease) / 5;
        
        if(lSmallWatchSlots == 0) return;
        // Duration rounded up to a multiple of 5, for example 12 becomes 15. The labels count down
        // from this value.
        int absSmallDuration = lSmallWatchSlots * 5;

        // In drawArc angles, -90 is 12 o'clock, so the wedge starts at the top.
        double startAng = -90;
        double endAng;

        RectF bounds = new RectF( lineWidth + left, lineWidth + top, 2*radius + lineWidth + left, 2*radius + lineWidth + top );
        
        //inner pie slice
        canvas.drawArc(bounds, (float)(startAng + currentSlotDegreeDouble), (float)(currentTime * degreeIncrease / 5.0) / 60.0f, true, pieFillerPaint);

        double currentSlotStartAng;
        
        for(endAng = 0  ; endAng < 360 ;  endAng += degreeIncrease)//round main ticks and numbers
        {
        	lSmallWatchSlots = 5;//reset
        	
        	RectF roundBounds = new RectF( lineWidth + left, lineWidth + top, 2*radius + lineWidth + left, 2*radius + lineWidth + top );
	        
	        //round ticks
			currentSlotStartAng = endAng;
			// Together, these per-slot arcs make up the full outline ring.
			canvas.drawArc(roundBounds, (float) endAng, (float) degreeIncrease, false, outlinePaint);

			// Steps one fifth of a slot, with an inclusive bound, so each slot gets ticks at both
			// ends and four between them. Inside, x = centre - r*cos(a+90) and y = centre -
			// r*sin(a+90), which puts angle 0 at the top and runs clockwise.
			for(    ; currentSlotStartAng <= endAng + degreeIncrease  ; currentSlotStartAng += degreeIncrease/lSmallWatchSlots  )//small ticks
			{
				//draw small tick
	        	canvas.drawLine(
						(float)(radius + lineWidth + left - (radius - tickSize) * Math.cos((currentSlotStartAng + 90) * Math.PI/180)), 
						(float)(radius + lineWidth + top  - (radius - tickSize) * Math.sin((currentSlotStartAng + 90) * Math.PI/180)),
						(float)(radius + lineWidth + left - radius * Math.cos((currentSlotStartAng + 90) * Math.PI/180)), 
						(float)(radius + lineWidth + top  - radius * Math.sin((currentSlotStartAng + 90) * Math.PI/180)),
						outlinePaint);
			}

			//longer tick at the start of each slot
        	canvas.drawLine(			
					(float)( radius + lineWidth + left - (radius - tickSize * 2) * Math.cos((endAng + 90) * Math.PI/180) ), 
					(float)( radius + lineWidth + top  - (radius - tickSize * 2) * Math.sin((endAng + 90) * Math.PI/180) ),
					(float)( radius + lineWidth + left - radius * Math.cos((endAng + 90) * Math.PI/180) ), 
					(float)( radius + lineWidth + top  - radius * Math.sin((endAng + 90) * Math.PI/180) ),
					outlinePaint);
			
			//draws the "5 second" time numbers
			if(absSmallDuration - Math.round(endAng / degreeIncrease * 5) != 0) //doesn't show 0
	        {
	        	// Converts the slot angle back to a value on the 5-unit scale. For duration 12,
	        	// endAng 0, 120 and 240 give the labels 15, 10 and 5.
	        	text = "" + (absSmallDuration - Math.round(endAng / degreeIncrease * 5));
	        	
        		// The extra 2 degrees and textOffset move the text from its anchor point so that
        		// it sits beside the long tick rather than on it.
        		canvas.drawText(text, 
        			(float)(radius + lineWidth + left - (radius - textPadding) * Math.cos((endAng + 92) * Math.PI/180) - textOffset ), 
        			(float)(radius + lineWidth + top  - (radius - textPadding) * Math.sin((endAng + 92) * Math.PI/180) + textOffset ), 
        			textPaint);
	        }
        }
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
				
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// The larger of the horizontal and vertical padding sums is taken off the half-size. For
		// example, 300x400 with no padding gives radius 150.
		radius = Math.min(width, height) / 2 - Math.max(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
		
		// Centres the dial's square. In the 300x400 example, left is 0 and top is 50.
		left = (width - radius*2)/2;
		
		top = (height - radius*2)/2;
	}
	
	public void setStopWatchTime( int time ){ duration = time; }
	
	public void setCurrentTime( int time ){ currentTime = time; }
	
	public void setTimeHighlight( int color )
	{
		pieFillerPaint.setColor(color);
		invalidate();
	}
	
	public void setRadius(int radius)
	{
		this.radius = radius;
	}
}
