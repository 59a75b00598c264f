package com.cyririo.android.newsfeed.controller;

import android.support.v4.app.FragmentActivity;

import com.cyririo.android.util.BasicFragmentPagerAdapter;

/**
 * Adds no behavior. Page handling is entirely inherited from BasicFragmentPagerAdapter.
 */
public class NewsfeedNavigationAdapter extends BasicFragmentPagerAdapter {

	/**
	 * Default constructor. Initializes the adapter
	 * 
	 * @param activity
	 *            - the parent activity for this adapter
	 */
	public NewsfeedNavigationAdapter(FragmentActivity activity) {
		super(activity);
	}
}
