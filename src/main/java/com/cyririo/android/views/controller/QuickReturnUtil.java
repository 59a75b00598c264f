/*
 * Hides a top container when the list is scrolled one way and shows it again when scrolled the
 * other way, using a GestureDetector fed through onTouch. Only onScroll acts. The state field
 * records the target visibility and is set before each animation starts, so the shared listener
 * reads the new state. It makes the container visible at the start of a show and GONE at the end
 * of a hide. The caller has to forward touch events to onTouch.
 */
package com.cyririo.android.views.controller;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.cyririo.android.R;

public class QuickReturnUtil implements GestureDetector.OnGestureListener {
	
	public static final int STATE_VISIBLE = 1;
	public static final int STATE_INVISIBLE = 2;

	private final GestureDetector gestureDetector;
	private final Animation showAnimation;
	private final Animation hideAnimation;
	private View view;
	private int state;
	
	public QuickReturnUtil(AbsListView view, final View topContainer) {
		this.view = topContainer;
		// The list supplies only the context; gestures arrive through onTouch, not from a listener
		// on the list.
		this.gestureDetector = new GestureDetector(view.getContext(), this);
		this.showAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_up);
		this.hideAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_down);
		
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The container is made visible at the start of a show so it is drawn while
				// sliding in; a hide leaves it visible until its end.
				if (state == STATE_VISIBLE) {
					topContainer.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing at the end drops the fill-after transform; after a hide, GONE then
				// takes the container out of the layout.
				topContainer.clearAnimation();
				if (state == STATE_INVISIBLE) {
					topContainer.setVisibility(View.GONE);
				}
			}
		};
		this.hideAnimation.setAnimationListener(animationListener);
		this.showAnimation.setAnimationListener(animationListener);
		hideAnimation.setFillAfter(true);
		showAnimation.setFillAfter(true);
		
		// Starts as visible, so the first hiding scroll runs the hide animation.
		state = STATE_VISIBLE;
	}

	public void onTouch(MotionEvent e) {
		gestureDetector.onTouchEvent(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// GestureDetector reports distanceY as the previous y minus the current y, so a finger
		// moving up 10 px gives 10 and hides the container; zero or negative shows it.
		if (distanceY > 0) {
			toggleViewVisiblityAnimated(false);
		}
		else {
			toggleViewVisiblityAnimated(true);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	private void toggleViewVisiblityAnimated(boolean visisble) {
		// Only a change of state starts an animation, so repeated scroll events in one direction
		// do not restart it.
		switch (state) {
		case STATE_VISIBLE:
			if (!visisble) {
				state = STATE_INVISIBLE;
				// Clearing first cancels a show or hide still running before the opposite one
				// starts.
				view.clearAnimation();
				view.startAnimation(hideAnimation);
			}			
			break;
		case STATE_INVISIBLE:			
			if (visisble) {
				state = STATE_VISIBLE;
				view.clearAnimation();
				view.startAnimation(showAnimation);
			}
			break;
		}		
	}

}
