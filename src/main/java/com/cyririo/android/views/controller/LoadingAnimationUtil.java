/*
 * Switches between a loading indicator and a content view, either driven directly or as the
 * empty/not-empty listener of EndlessContactsAdapter. startLoading hides the content and shows the
 * indicator unless progress animation is turned off. completeLoading shows the content and starts
 * the optional animator on success, or removes the content and keeps the indicator on failure.
 * onError maps error codes: code 1 is a plain error, code 2 first sets the server message, and
 * other codes are ignored.
 */
package com.cyririo.android.views.controller;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.LoadingInfoView.LoadingResult;

public class LoadingAnimationUtil implements EndlessContactsAdapter.OnEmptyAdapterListener{

	public static final int DEFAULT_ERROR_CODE = 1;//from the onError method
	public static final int SERVER_ERROR_CODE = 2;//from execution error
	
	private LoadingInfoView loadingInfoView;
	private View contentView;
	private Animator animator;
	/**
	 * When false, startLoading does nothing and the content stays visible during a reload;
	 * startLoadingForced ignores this flag.
	 */
	private boolean showProgressAnimation = true;
	
	public LoadingAnimationUtil(LoadingInfoView loadingInfoView, View contentView) {
		this.loadingInfoView = loadingInfoView;
		this.contentView = contentView;
	}
	
	public void startLoading() {
		if (showProgressAnimation) {
			loadingInfoView.startLoading();
			loadingInfoView.setVisibility(View.VISIBLE);
			// Clearing the animation and cancelling the animator stops a fade left over from the
			// previous load; INVISIBLE keeps the content's layout space.
			contentView.clearAnimation();
			contentView.setVisibility(View.INVISIBLE);		
			if (this.animator != null) this.animator.cancel();
		}
	}
	
	/**
	 * Shows the indicator regardless of the flag, but leaves any running content animation alone.
	 */
	public void startLoadingForced() {
		loadingInfoView.startLoading();
		loadingInfoView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.INVISIBLE);
	}
	
	public void completeLoading(Boolean success) {
		loadingInfoView.stopLoading(success);
		if (success) {
			loadingInfoView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);			
			// The animator restarts on each success; with setDefaultAnimator the content fades in
			// from alpha 0 to 1 over 500 ms.
			if (this.animator != null) this.animator.start();
		}
		else {
			contentView.setVisibility(View.GONE);
			loadingInfoView.setVisibility(View.VISIBLE);
		}
	}
	
	public void completeLoading(LoadingResult result) {
		loadingInfoView.stopLoading(result);
		// Only Success reveals the content; every other result is treated as a failure.
		if (result.equals(LoadingResult.Success)) {
			contentView.setVisibility(View.VISIBLE);	
			if (this.animator != null) this.animator.start();
			loadingInfoView.setVisibility(View.GONE);
		}
		else {
			contentView.setVisibility(View.GONE);
			loadingInfoView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStartLoading() {
		startLoading();	
	}

	@Override
	public void onEmpty() {
		completeLoading(false);		
	}

	@Override
	public void onNotEmpty() {
		completeLoading(true);		
	}

	@Override
	public void onError(String message) {
		completeLoading(LoadingResult.Error);		
	}

	@Override
	public void onError(int errorCode, String message) {
		switch (errorCode) {
		case DEFAULT_ERROR_CODE:
			onError(message);
			break;
		case SERVER_ERROR_CODE:
			// The server message goes into the indicator before it switches to the error state, so
			// the error shows that text.
			loadingInfoView.setErrorText(message);
			completeLoading(LoadingResult.Error);
			break;
		// For unknown codes both views are left as they are.
		default:
			break;
		}
	}
	
	public boolean getShowProgressAnimation() {
		return this.showProgressAnimation;
	}
	
	public void setShowProgressAnimation(boolean value) {
		this.showProgressAnimation = value;
	}
	
	/**
	 * The animator is retargeted to the content view, so any animator passed in ends up animating
	 * the content.
	 */
	public void setAnimator(Animator animator) {
		this.animator = animator;
		this.animator.setTarget(contentView);
	}
	
	public void setDefaultAnimator() {
		// Target and property are fixed here, so no setTarget call is needed.
		this.animator = ObjectAnimator.ofFloat(contentView, "alpha", 0, 1);
		this.animator.setInterpolator(new DecelerateInterpolator());
		this.animator.setDuration(500);
	}
}
