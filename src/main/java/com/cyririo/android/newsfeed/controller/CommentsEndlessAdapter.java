/*
 * Wraps a CommentsAdapter in the cwac EndlessAdapter, so the comments of one post are fetched from
 * NewsService page by page as the user scrolls. cacheInBackground fetches the next page, and
 * appendCachedData then adds it to the wrapped adapter. A short page marks the list complete and
 * fires the loaded-all listener. Removed comments are kept in a map keyed by list position, so a
 * removal can be undone with restoreComment or made final with wipeComment.
 */
package com.cyririo.android.newsfeed.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommentsEndlessAdapter extends EndlessAdapter {

	private int currentPage = 0;
	private boolean loadedAll = false;
	private ArrayList<Comment> tempComments;
	private final Calendar startDate;
	private int pageSize;
	private int postId;
	private OnLoadedAllCommentsListener loadedAllCommentsListener;
	/**
	 * Keys are list positions, header included, taken when the comment is removed, so two removals
	 * at the same position keep only the later comment.
	 */
	private HashMap<Integer, Comment> deletedComments;

	public CommentsEndlessAdapter(Context context, Calendar startDate,
			int postId) {
		// The wrapped adapter provides the header row and the comment rows; each method here that
		// changes rows goes through it and then notifies the list.
		super(new CommentsAdapter(context)); // The base adapter

		currentPage = 0;
		this.startDate = startDate;
		this.pageSize = 10;
		this.postId = postId;
		deletedComments = new HashMap<Integer, Comment>();
	}

	public void add(Comment comment) {
		((CommentsAdapter) getWrappedAdapter()).add(comment);
		notifyDataSetChanged();
	}

	public void add(int position, Comment comment) {
		((CommentsAdapter) getWrappedAdapter()).add(position, comment);
		notifyDataSetChanged();
	}

	public void removeItemWithId(int id) {
		((CommentsAdapter) getWrappedAdapter()).removeItemWithId(id);
		notifyDataSetChanged();
	}
	
	/**
	 * With delete true, the comment is stored before it is removed so it can be restored later;
	 * with false, any stored entry for that position is dropped.
	 */
	public void removeItemAt(int position, boolean delete) {
		if (delete) {
			deletedComments.put(position, (Comment) getItem(position));			
		} else {
			deletedComments.remove(position);
		}
			
		((CommentsAdapter) getWrappedAdapter()).removeItemAt(position);
		notifyDataSetChanged();
	}
	
	public Comment getItemWithId(int id) {
		return ((CommentsAdapter) getWrappedAdapter()).getItemWithId(id);
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		String token = PreferencesHelper.getToken(CyriRioApplication
				.getInstance().getApplicationContext());

		// Incremented before the request, so the first fetch asks for page 1.
		currentPage++;
		tempComments = (ArrayList<Comment>) NewsService.getInstance()
				.getComments(token, postId, startDate, currentPage, pageSize,
						false);
		Log.d("CommentsAdapter", "Loaded comments: " + tempComments);

		// With pageSize 10, a page of 7 comments or a null result marks all comments as loaded.
		if (tempComments == null || tempComments.size() < pageSize) {
			loadedAll = true;
		}

		// True only for a full page, which tells EndlessAdapter to keep the pending row and load
		// again: 10 results give true, 7 give false.
		return (tempComments != null && tempComments.size() >= pageSize);
	}

	@Override
	protected void appendCachedData() {
		if (tempComments != null) {
			((CommentsAdapter) getWrappedAdapter()).addAll(tempComments);
			notifyDataSetChanged();
		}
		if (loadedAll && loadedAllCommentsListener != null) {
			// Subtracts the header row, so 23 loaded comments report a count of 23.
			loadedAllCommentsListener.onLoadedAll(getWrappedAdapter()
					.getCount() - 1);
		}
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		View view;
		// The pending row shows a spinning progress view while a page loads.
		view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.list_pending_item, null);
		View progress = view.findViewById(R.id.loadingAnimation);
		Animation rotationAnim = AnimationUtils.loadAnimation(
				parent.getContext(), R.anim.rotation);
		progress.startAnimation(rotationAnim);
		return view;
	}

	public void setDeleteClickListener(View.OnClickListener deleteClickListener) {
		((CommentsAdapter) getWrappedAdapter())
				.setDeleteClickListener(deleteClickListener);
	}

	public void restoreComment(int commentId) {
		Iterator<Map.Entry<Integer, Comment>> iter = deletedComments.entrySet()
				.iterator();
		while(iter.hasNext()) {
			final Map.Entry<Integer, Comment> entry = iter
					.next();
			Comment comment = entry.getValue();
			if (comment.getCommentId() == commentId) {
				((CommentsAdapter) getWrappedAdapter()).add(entry.getKey() - 1, deletedComments.get(entry.getKey()));
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void wipeComment(int commentId) {
		Iterator<Map.Entry<Integer, Comment>> iter = deletedComments.entrySet()
				.iterator();
		while(iter.hasNext()) {
			final Map.Entry<Integer, Comment> entry = iter
					.next();
			Comment comment = entry.getValue();
			if (comment.getCommentId() == commentId) {
				// The map is changed while its iterator is open, but the break that follows means
				// the iterator is never advanced afterwards.
				deletedComments.remove(entry.getKey());
				break;
			}
		}
	}	
	
	public void setHeaderView(View headerView) {
		((CommentsAdapter) getWrappedAdapter()).setHeaderView(headerView);
	}

	public void setLoadedAllCommentsListener(OnLoadedAllCommentsListener listener) {
		this.loadedAllCommentsListener = listener;
	}

	public interface OnLoadedAllCommentsListener {
		public void onLoadedAll(int count);
	}

}
