/*
 * Lets a fragment receive the news post it should show.
 */
package com.cyririo.android.newsfeed.controller;

import com.cyririo.android.newsfeed.model.NewsPost;

public interface NewsPostFragment {

	public void setSelectedNewsPost(NewsPost post);
}
