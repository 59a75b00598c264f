/*
 * Backs a list whose row 0 is a view supplied by the caller and whose later rows are comments, so
 * list position p maps to comments index p - 1. Comment rows are inflated once, keep a ViewHolder
 * in their tag and are rebound each time they are reused. The delete icon on a row shows a spinner
 * while a deletion is pending; otherwise it carries the row position as its tag for the shared
 * click listener. The header must be set before the list draws row 0. None of the methods that
 * change the list call notifyDataSetChanged, so the caller has to.
 */
package com.cyririo.android.newsfeed.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for "News detail" screen. It binds comments in the list.
 */
public class CommentsAdapter extends BaseAdapter {

	/**
	 * Holds only the comments; the header is not in this list, which is why counts and positions
	 * here are shifted by one.
	 */
	private final ArrayList<Comment> comments = new ArrayList<Comment>();
	private View headerView;
	private View.OnClickListener deleteClickListener;
	/**
	 * Loaded once in the constructor and reused by every row whose delete is not pending.
	 */
	private final Drawable deleteDrawable;

	public CommentsAdapter(Context context) {
		deleteDrawable = context.getResources().getDrawable(
				R.drawable.news_delete_icon);
	}

	public View.OnClickListener getDeleteClickListener() {
		return deleteClickListener;
	}

	public void setDeleteClickListener(View.OnClickListener deleteClickListener) {
		this.deleteClickListener = deleteClickListener;
	}

	public void add(Comment comment) {
		comments.add(comment);
	}

	public void add(int pos, Comment comment) {
		comments.add(pos, comment);
	}

	public void addAll(List<Comment> commentList) {
		comments.addAll(commentList);
	}

	public void clear() {
		comments.clear();
	}

	/**
	 * The header view of the listview. It represent the post details.
	 * 
	 * @param headerView
	 */
	public void setHeaderView(View headerView) {
		this.headerView = headerView;
		if (this.headerView == null)
			throw new IllegalArgumentException("The header can't be null");
	}

	public int getCount() {
		// One extra row for the header, so an empty comment list still gives a count of 1.
		return comments.size() + 1;
	}

	public Object getItem(int position) {
		// Position 0 is the header and has no comment; position 3, for example, returns
		// comments.get(2).
		if (position == 0)
			return null;
		else
			return comments.get(position - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	private static final int ITEM_TYPE_HEADER = 0;
	private static final int ITEM_TYPE_COMMENT = 1;
	public static final int ITEM_TYPES = 2;

	/**
	 * Two view types keep the ListView from passing a recycled comment row into the header slot,
	 * or the header into a comment slot.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0)
			return ITEM_TYPE_HEADER;
		else
			return ITEM_TYPE_COMMENT;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPES;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		int itemType = getItemViewType(position);
		switch (itemType) {
		case ITEM_TYPE_COMMENT:
			if (convertView == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.newsfeed_comment, parent, false);
				// The holder looks up the row's child views once; later binds read it back from
				// the tag instead of searching the row again.
				ViewHolder holder = new ViewHolder(parent.getContext(), view);
				view.setTag(holder);
				view.setLongClickable(true);
			} else {
				view = convertView;
			}
			// Reached for both new and recycled rows, so every field is rebound here to overwrite
			// what the previous comment left.
			ViewHolder holder = ((ViewHolder) view.getTag());
			holder.setValues(parent.getContext(), (Comment) getItem(position), position);
			view.setLongClickable(true);
			return view;
		case ITEM_TYPE_HEADER:
			return headerView;
		}

		return null;
	}

	private class ViewHolder {
		public ImageView portrait;
		public TextView author;
		public TextView location;
		public TextView content;
		public ImageView deleteButton;

		public ViewHolder(Context context, View rowView) {
			portrait = (ImageView) rowView
					.findViewById(R.id.newsfeedPostPortrait);
			author = (TextView) rowView.findViewById(R.id.newsfeedPostAuthor);
			location = (TextView) rowView
					.findViewById(R.id.newsfeedPostLocation);
			content = (TextView) rowView.findViewById(R.id.newsfeedCommentContent);
			deleteButton = (ImageView) rowView
					.findViewById(R.id.newsfeedDeleteButton);

			portrait.setLongClickable(true);
			author.setLongClickable(true);
		}

		public void setValues(Context context, Comment comment, int position) {
			ProfileService.getInstance().setUserProfilePhoto(
					comment.getAuthor().getAmazonPhoto(), portrait);
			content.setText(comment.getMessage());
			author.setText(comment.getAuthor().getFullName());

			String timeDiffString = DateTimeUtils.getInstance(context)
					.getTimeDiffString(comment.getDateCreated().getTimeInMillis());
			// A location equal to CreatedNewsPost.UNKNOWN, in any letter case, counts as absent,
			// and then only the time difference is shown.
			boolean hasLocation = comment.getLocation()!= null && !comment.getLocation().equalsIgnoreCase(CreatedNewsPost.UNKNOWN);

			location.setText(timeDiffString
					+ (hasLocation ? " "
							+ context.getString(R.string.newsfeed_near_label)
							+ " " + comment.getLocation() : ""));
			if (comment.isSelected()) {
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
			}

			// While a delete is pending, the spinner replaces the icon and the click listener is
			// removed, so tapping the button does nothing.
			if (comment.isWaitingDelete()) {
				deleteButton.setImageResource(R.drawable.loading_animation_blue);
				Animation rotationAnim = AnimationUtils.loadAnimation(context,
						R.anim.rotation);
				deleteButton.setAnimation(rotationAnim);
				deleteButton.setOnClickListener(null);
			} else {
				deleteButton.clearAnimation();
				deleteButton.setImageDrawable(deleteDrawable);
				deleteButton.setOnClickListener(deleteClickListener);
				// The tag is the list position with the header counted, which is the form
				// removeItemAt expects.
				deleteButton.setTag(position);
			}

		}

	}

	/**
	 * Removes only the first comment with this id; the break right after the removal ends the loop
	 * before the iterator sees the changed list.
	 */
	public void removeItemWithId(int id) {
		for (Comment comment : comments) {
			if (comment.getCommentId() == id) {
				comments.remove(comment);
				break;
			}
		}
	}
	
	public Comment getItemWithId(int id) {
		for (Comment comment : comments) {
			if (comment.getCommentId() == id) {
				return comment;
			}
		}
		return null;
	}

	/**
	 * Takes a list position, so position 1 removes the first comment; position 0 is the header and
	 * is not a valid input.
	 */
	public void removeItemAt(int position) {		 
		comments.remove(position - 1);
	}
}
