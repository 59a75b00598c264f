package com.cyririo.android.unlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.cyririo.android.util.Log;

/**
 * Horizontal slide-to-unlock control. Touches move the handle only while Locked and the handle is
 * visible. Crossing the unlock limit snaps it right and notifies the listener.
 */
public class SlideToUnlockView extends View {

	private Drawable handlerDrawable;
	private float unlockThreshold = 20;
	private Scroller scroller;
	private GestureDetector flingDetector;
	private SliderState sliderState = SliderState.Locked;
	private DragState dragState = DragState.NotDragging;
	private OnUnlockListener onUnlockListener;
	private Paint messagePaint;
	private int messageY;
	private int messageX;
	private float messageTextSize = 30;
	private int messageColor = Color.WHITE;

	/*
	 * This variable is used to determine whether that frame
	 * was used to scroll the slider or not. This lets us
	 * know when the slider started scrolling.
	 */
	private boolean scrolledLastFrame;

	private boolean handlerVisible = true;


	public float mLastTouchX;
	public float mLastTouchY;
	public float mPosX = getPaddingLeft();
	public float mPosY = getPaddingTop();
	private String message;


	public SlideToUnlockView(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.setOnTouchListener(new HandlerTouchListener());

		scroller = new Scroller(getContext());
		flingDetector = new GestureDetector(new ProgramGestureListener());
		messagePaint = new Paint();
		messagePaint.setColor(messageColor);
		messagePaint.setTextSize(messageTextSize);
		messagePaint.setAntiAlias(true);
		messagePaint.setStrokeWidth(5);

		// Overrides the 30 px default with 25 dp, scaled by screen density.
		setMessageTextSize(25);

	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		int desiredWidth = MeasureSpec.getSize(widthSpec);
		int desiredHeight = MeasureSpec.getSize(heightSpec);

		// Height always wraps the slider drawable plus padding
		setMeasuredDimension(desiredWidth, getPaddingTop()+getPaddingBottom()+handlerDrawable.getIntrinsicHeight());
	}

	private void updateTextPosition() {
		// The message must be set before the first draw.
		int textLen = (int)messagePaint.measureText(message);
		// Centres the text in the space right of the handle: width 400, handle 60, text 100 gives
		// 60 + (400-60-100)/2 = 180.
		messageX = handlerDrawable.getIntrinsicWidth() + (this.getWidth() - handlerDrawable.getIntrinsicWidth() - textLen)/2; 

		Paint.FontMetrics metric = messagePaint.getFontMetrics();
		// Ascent is negative, so this drops the baseline to centre the glyphs: height 80, ascent
		// -20, descent 5 gives 40 + 7 = 47.
		messageY = this.getHeight()/2 + Math.abs((int)(metric.ascent+metric.descent)/2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		updateTextPosition();
		canvas.save();
		canvas.drawText(message, messageX, messageY, messagePaint);
		canvas.restore();

		canvas.save();
		canvas.translate(mPosX, mPosY);
		if(handlerVisible)
			handlerDrawable.draw(canvas);
		canvas.restore();
	}

	public Drawable getSliderDrawable() {
		return handlerDrawable;
	}

	public void setSliderDrawable(Drawable handlerDrawable) {
		this.handlerDrawable = handlerDrawable;
		// Bounds fix the handle size used for hit-testing and for the right-hand limits.
		handlerDrawable.setBounds(0, 0, handlerDrawable.getIntrinsicWidth(), handlerDrawable.getIntrinsicHeight());
		invalidate();
	}

	public SliderState getSliderState() {
		return sliderState;
	}

	public void setSliderState(SliderState state) {
		if(state == SliderState.Unlocked) {
			if(sliderState == SliderState.Locked) {
				sliderState = state;
				/*
				 * If the state was locked,
				 * scroll the slider towards the right end.
				 */
				float desiredX = getMaxRight();
				scroller.startScroll((int)mPosX, (int)mPosY, (int)(mPosX-desiredX), 0);
			}
		} else {
			sliderState = state;
			// Parks the handle one pixel short of the unlock limit so the slide back cannot unlock
			// it again. Width 400, handle 60 and threshold 20 give 319.
			mPosX = getMaxRight()-unlockThreshold-1;
			slideBack();
		}
	}

	public float getUnlockThreshold() {
		return unlockThreshold;
	}

	public void setUnlockThreshold(float threshold) {
		this.unlockThreshold = threshold;
	}

	/**
	 * Hit rect is the handle's current position and drawable size.
	 */
	protected Boolean testBounds(float x, float y) {
		return new Rect((int)mPosX, (int)mPosY, (int)mPosX + handlerDrawable.getBounds().width(), (int)mPosY + handlerDrawable.getBounds().height()).contains((int)x, (int)y);
	}

	@Override
	public void computeScroll() {
		if(scroller.computeScrollOffset()) {
			/*
			 * If we didn't scroll anything last frame,
			 * that means this is the frame it actually started
			 * scrolling. We aren't dragging the slider anymore.
			 */
			if(!scrolledLastFrame) {
				// First frame of a new animation: measure movement from its start, not from the
				// last touch.
				mLastTouchX = scroller.getStartX();
				mLastTouchY = scroller.getStartY();
				dragState = DragState.NotDragging;
				Log.i("SPRING", "Stop drag on end fling");
			}
			int xDiff = (int)(scroller.getCurrX() - mLastTouchX);
			int yDiff = (int)(scroller.getCurrY() - mLastTouchY);
			mLastTouchX = scroller.getCurrX();
			mLastTouchY = scroller.getCurrY();
			doScroll(xDiff, yDiff);
			scrolledLastFrame = true;
		} else {
			/*
			 * We should also make sure the slider returns to
			 * the left while still locked, once a fling has
			 * ended short of it and it is not grabbed again.
			 */
			if(scrolledLastFrame && sliderState == SliderState.Locked
					&& dragState == DragState.NotDragging && mPosX > getMinLeft())
				slideBack();
			scrolledLastFrame = false;
		}
	}

	/**
	 * Scrolls a distance equal to mPosX. doScroll subtracts each step, so the handle ends at x 0,
	 * clamped to the left padding.
	 */
	public void slideBack() {
		scroller.startScroll((int)mPosX, (int)mPosY, (int)mPosX, 0);
		invalidate();
	}

	public void doFling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		Log.i("SPRING", "Fling with velocity: " + velocityX);
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
		invalidate();
	}

	public void doScroll(int xScroll, int yScroll) {
		// Only horizontal movement is applied
		mPosX -= xScroll;

		if(mPosX < getMinLeft())
			mPosX = getMinLeft();
		if(mPosX > getMaxRight())
			mPosX = getMaxRight();

		// The threshold lets a near-complete slide count: the handle snaps fully right and
		// unlocks.
		if(mPosX > getUnlockLimit()) {
			mPosX = getMaxRight();
			sliderState = SliderState.Unlocked;
			dragState = DragState.NotDragging;
			// Ends a fling here, so its next frames do not unlock again.
			scroller.forceFinished(true);
			Log.i("SPRING", "Unlocked");
			if(onUnlockListener != null)
				onUnlockListener.OnUnlock(this);
		}
		invalidate();
	}

	private float getUnlockLimit() {
		return getWidth() - getPaddingRight() - handlerDrawable.getBounds().width() - getUnlockThreshold();
	}

	private float getMaxRight() {
		return getWidth() - getPaddingRight() - handlerDrawable.getBounds().width();
	}

	private float getMinLeft() {
		return getPaddingLeft();
	}

	public void setOnUnlockListener(OnUnlockListener listener) {
		onUnlockListener = listener;
	}

	public int getMessageColor() {
		return messageColor;
	}

	public void setMessageColor(int messageColor) {
		this.messageColor = messageColor;
		messagePaint.setColor(messageColor);
	}

	public float getMessageTextSize() {
		return messageTextSize;
	}
	/*
	 * This is not the default setTextSize because
	 * this one requires a dp; this makes it easier to 
	 * build the layout.
	 */
	public void setMessageTextSize(int messageTextSize) {
		// The value is in dp: 25 × density 2.0 gives 50 px.
		this.messageTextSize = messageTextSize*this.getResources().getDisplayMetrics().density;
		messagePaint.setTextSize(this.messageTextSize);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getHandlerVisible() {
		return handlerVisible;
	}

	public void setHandlerVisible(boolean visible) {
		handlerVisible = visible;
	}

	private enum DragState {
		Dragging,
		NotDragging,
		Scrolling
	}

	public enum SliderState {
		Locked,
		Unlocked

	}

	private final class HandlerTouchListener implements
	View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A hidden handle still consumes all touches, so nothing reaches views underneath.
			if(handlerVisible == false){
				return true;
			}
			if(sliderState == SliderState.Locked) {
				// The detector sees the event first, so a fling at the end of a drag starts
				// while still Dragging. It drives onScroll and onFling, which only act while
				// Dragging.
				boolean handled = flingDetector.onTouchEvent(event);
				final int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					if(testBounds(event.getX(), event.getY())) {
						// A down on the handle toggles dragging, so a second tap while dragging
						// stops the drag.
						if(dragState == DragState.Dragging) {
							Log.i("SPRING", "Stop drag on down");
							dragState = DragState.NotDragging;
						} else {
							Log.i("SPRING", "Start drag on down");
							dragState = DragState.Dragging;
						}
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					if(dragState == DragState.Dragging) {
						Log.i("SPRING", "Stop drag on action up");
						dragState = DragState.NotDragging;
						// A fling started by this up carries the handle on instead.
						if(scroller.isFinished())
							slideBack();
					}
					break;
				}
				}
				return handled;

			} else {
				return true;
			}
		}
	}

	private class ProgramGestureListener extends GestureDetector.SimpleOnGestureListener  { 



		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

			if(dragState == DragState.Dragging)
				doScroll((int)distanceX, (int)distanceY);
			return true;      
		}


		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			if(dragState == DragState.Dragging) {
				// Velocity is negated to match doScroll's subtraction. Equal min and max Y keep
				// the fling horizontal.
				int maxX = getWidth() - handlerDrawable.getBounds().width();
				doFling((int)mPosX, (int)mPosY, (int)-velocityX, (int)velocityY, 0, maxX, (int)mPosY, (int)mPosY);
			}
			return true;
		}



		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch halts any running slide so the handle can be grabbed where it is.
			if(!scroller.isFinished())
				scroller.forceFinished(true);
			return true;
		}
	} 



}
