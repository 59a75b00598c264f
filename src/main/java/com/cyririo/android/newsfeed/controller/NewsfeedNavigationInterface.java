package com.cyririo.android.newsfeed.controller;

import com.cyririo.android.newsfeed.model.NewsPost;

/**
 * Callbacks for the Comments and Like buttons on a news feed post, each receiving the clicked
 * post.
 */
public interface NewsfeedNavigationInterface {
	/**
	 * A callback that should be called when Comments button is clicked for a news feed post.
	 * @param newsPost - the post clicked
	 */
	public void onCommentsClicked(NewsPost newsPost);
	
	/**
	 * A callback that should be called when Like button is clicked for a news feed post. 
	 * @param newsPost - the post clicked
	 */
	public void onLikesClicked(NewsPost newsPost);
}
