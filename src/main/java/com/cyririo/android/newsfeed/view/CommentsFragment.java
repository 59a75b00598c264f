/*
 * Shows one news post as the list header above its comments and lets the user add, delete and
 * select comments. Submitting and deleting change the CommentsEndlessAdapter first, then start
 * BackgroundOperationService with an Intent. A receiver, registered between onStart and onStop,
 * hears ACTION_OPERATION_COMPLETE and confirms or rolls back the change. The post can arrive
 * before or after the view exists, so onViewCreated and setSelectedNewsPost each build the adapter
 * once both are present. Location is acquired while the fragment is visible to the user and stops
 * when it is hidden or stopped.
 */
package com.cyririo.android.newsfeed.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserCache;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.locationtracking.PeriodicAddressListener;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.newsfeed.controller.CommentsEndlessAdapter;
import com.cyririo.android.newsfeed.controller.NewsPostFragment;
import com.cyririo.android.newsfeed.controller.NewsPostWebViewClient;
import com.cyririo.android.newsfeed.controller.NewsfeedNavigationInterface;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.newsfeed.model.NewsCache;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.DateTimeUtils;
import com.cyririo.android.util.PreferencesHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommentsFragment extends NotifiedFragment implements NewsPostFragment {
    /**
     * Milliseconds that updateViewValues waits, through the handler, before making the post canvas
     * visible.
     */
    public static final int CANVAS_SHOW_DELAY = 400;
    /**
     * Null until setSelectedNewsPost runs; while it is null, onViewCreated builds neither the
     * header values nor the adapter.
     */
    private NewsPost selectedNewsPost;
	private static final String TAG = "CommentsFragment";

	private ListView commentsList;
	private ImageView authorPortrait;
	private TextView authorName;
	private TextView postLocation;
	private WebView canvas;
	private Button lastLiker;
	private TextView andText;
	private Button likesButton;
	private TextView othersLike;
	private ViewGroup likeLayout;
	private View postLayout;
	private EditText commentText;
	private Button postCommentButton;
	/**
	 * Replaced by a fresh adapter whenever a post is set while the view exists; the submit, delete
	 * and receiver paths all assume it has been created.
	 */
	private CommentsEndlessAdapter adapter;
	private Handler handler;
	private BroadcastReceiver submitCommentReceiver;
	private View.OnClickListener deleteListener;
	private ImageView loadingAnimation;
	private CommentsEndlessAdapter.OnLoadedAllCommentsListener loadedAllCommentsListener;
	/**
	 * Set once the fragment has been visible, so that a hide hint arriving before any show does
	 * not stop location acquisition that was never started.
	 */
	private boolean wasDisplayed;

	/**
	 * Empty text only shows a warning toast. Otherwise the comment is built with
	 * Comment.PENDING_ID and added to the adapter at once, and the receiver later finds it again
	 * by that id. The input is then cleared and the service is asked to submit it.
	 */
	private void submitNewComment() {
		if (commentText.getText().length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.newsfeed_empty_comment_warning), Toast.LENGTH_SHORT).show();
        } else {
			Comment comment = new Comment();
			comment.setNewsPostId(selectedNewsPost.getPostId());
			comment.setCommentId(Comment.PENDING_ID);
			// The location recorded is whatever the provider holds as its best address at the
			// moment of submitting.
			comment.setLocation(AddressProvider.getInstance(getActivity()).getCurrentBestAddress());
			comment.setMessage(commentText.getText().toString());
			comment.setAuthor(UserContact.getCurrent(getActivity()));
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			comment.setDateCreated(calendar);

			adapter.add(comment);
			adapter.notifyDataSetChanged();
			
			commentText.clearComposingText();
			commentText.setText("");
			
			Intent intent = BackgroundOperationService.createIntent(getActivity().getApplicationContext(), BackgroundOperationService.BackgroundOperationType.SubmitComment, comment);
			getActivity().startService(intent);
		}
	}

	/**
	 * The position comes from the tag on the clicked delete view. The row leaves the adapter
	 * before the service call, and the receiver later wipes or restores it using the id the
	 * service sends back.
	 */
	private void deleteComment(int position) {
		Comment comment = (Comment)adapter.getItem(position);
		adapter.removeItemAt(position, true);
		adapter.notifyDataSetChanged();

		Intent intent = BackgroundOperationService.createIntent(getActivity(), BackgroundOperationService.BackgroundOperationType.DeleteComment, comment);
		getActivity().startService(intent);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Each visible hint installs a new PeriodicAddressListener and starts acquisition; a
		// hidden hint stops it only if the fragment was shown before.
		super.setUserVisibleHint(isVisibleToUser);
		
		AddressProvider provider = AddressProvider.getInstance(getActivity());
		if (isVisibleToUser) {
			wasDisplayed = true;
			provider.setNewAddressListener(new PeriodicAddressListener(getActivity().getApplicationContext(), provider));
			provider.startAcquiringLocation();
		} else if (wasDisplayed) {
			provider.stopAcquiringLocation();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Handles completion broadcasts for both submit and delete. An intent with no extras, or
		// whose operation-type extra is not a BackgroundOperationType, is ignored.
		submitCommentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				Object operationType = extras != null ? extras.get(BackgroundOperationService.EXTRA_OPERATION_TYPE) : null;
				if (!(operationType instanceof BackgroundOperationService.BackgroundOperationType)) {
					return;
				}
				BackgroundOperationService.BackgroundOperationType type = (BackgroundOperationService.BackgroundOperationType)operationType;
				boolean result = intent.getBooleanExtra(BackgroundOperationService.EXTRA_RESULT, false);
				// The service's id for the affected comment; -1 when the extra is absent.
				int index = intent.getIntExtra(BackgroundOperationService.EXTRA_SOURCE_ID, -1);
				switch (type) {
				// The input box and send button come back and the loading animation is hidden
				// whatever the result. On success the post's count goes up (5 becomes 6), the
				// pending comment takes the server id, and the list scrolls to the last row. On
				// failure the pending comment is removed.
				case SubmitComment:					
					loadingAnimation.clearAnimation();
					loadingAnimation.setVisibility(android.view.View.GONE);
					commentText.setVisibility(android.view.View.VISIBLE);
					postCommentButton.setVisibility(android.view.View.VISIBLE);
					
					if (result) {
						selectedNewsPost.setComments(selectedNewsPost.getComments()+1);
						
						Comment pendingComment = adapter.getItemWithId(Comment.PENDING_ID);
						pendingComment.setCommentId(index);
						commentsList.setSelection(commentsList.getCount()-1);
					} else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.newsfeed_fail_submit_comment), Toast.LENGTH_SHORT).show();
						adapter.removeItemWithId(Comment.PENDING_ID);
						adapter.notifyDataSetChanged();
					}
					break;
				// Success wipes the comment and lowers the count (6 becomes 5); failure restores
				// the removed row and shows a toast. The list is redrawn in both cases.
				case DeleteComment:
					if (result) {
						adapter.wipeComment(index);
						selectedNewsPost.setComments(selectedNewsPost.getComments()-1);
					} else {
						adapter.restoreComment(index);
						Toast.makeText(getActivity(), getActivity().getString(R.string.newsfeed_fail_delete_comment), Toast.LENGTH_SHORT).show();
					}
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};
		
		handler = new Handler();
		
		// Expects the clicked view's tag to be an Integer adapter position; any other tag type
		// fails the cast.
		deleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteComment((Integer)v.getTag());
			}
		};

		// When the adapter reports it has loaded every comment, that count replaces the one kept
		// by the +1/-1 updates, and the post is written back to NewsCache.
		loadedAllCommentsListener = new CommentsEndlessAdapter.OnLoadedAllCommentsListener() {
			@Override
			public void onLoadedAll(int count) {
				selectedNewsPost.setComments(count);
				NewsCache.update(getActivity().getApplicationContext(), selectedNewsPost);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.newsfeed_comments_fragment, container, false);
		
		commentsList = (ListView)root.findViewById(R.id.newsfeedCommentsList);
		// Inflated with the list as parent only to get layout params, and not attached; it becomes
		// the adapter's header view, so it sits at row 0.
		postLayout = inflater.inflate(R.layout.newsfeed_comments_post_layout, commentsList, false);

		authorPortrait = (ImageView)postLayout.findViewById(R.id.newsfeedPostPortrait);
		authorName = (TextView)postLayout.findViewById(R.id.newsfeedPostAuthor);
		postLocation = (TextView)postLayout.findViewById(R.id.newsfeedPostLocation);
		
		canvas = (WebView)postLayout.findViewById(R.id.newsfeedPostCanvas);
		canvas.setWebViewClient(new NewsPostWebViewClient());
		
		likeLayout = (ViewGroup)postLayout.findViewById(R.id.newsfeedLikeStatusLayout);
		lastLiker = (Button)postLayout.findViewById(R.id.newsfeedPostLastLiker);
		andText = (TextView)postLayout.findViewById(R.id.newsfeedPostLikeAnd);
		likesButton = (Button)postLayout.findViewById(R.id.newsfeedPostLikes);
		othersLike = (TextView)postLayout.findViewById(R.id.newsfeedPostLikeThis);
		
		commentText = (EditText)root.findViewById(R.id.newsfeedCommentEditText);
		postCommentButton = (Button)root.findViewById(R.id.newsfeedSendNewCommentButton);
		// The soft keyboard is hidden before submitting, so the list is not covered while the new
		// comment appears.
		postCommentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
			    
				submitNewComment();
			}
		});
		loadingAnimation = (ImageView)root.findViewById(R.id.loadingAnimation);
		
		// A long press toggles a comment's selection only when the current user wrote the comment
		// or owns the post. It returns true for every comment row, so the press is consumed even
		// when nothing toggles.
		commentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) 
					return false;	//We skip the first element since it is the header, which is not a comment
				
				final Comment comment = (Comment)parent.getItemAtPosition(position);
				if (comment.getAuthor().getUserId() == UserContact.getCurrent(getActivity()).getUserId() /* Current authored it */ 
						|| selectedNewsPost.getUser().getUserId() == UserContact.getCurrent(getActivity()).getUserId() /* Post belongs to current */ ) {
					comment.setSelected(!comment.isSelected());
					adapter.notifyDataSetChanged();
				}
				
				return true;
			}
		});

		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		// Covers the case where the post was set before the view existed; setSelectedNewsPost
		// covers the reverse order.
		if (selectedNewsPost != null) {
			updateViewValues();
			
			// The adapter is seeded with the post's date as a Calendar, together with the post id.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(selectedNewsPost.getDate());
			adapter = new CommentsEndlessAdapter(getActivity(), calendar, selectedNewsPost.getPostId());
			adapter.setDeleteClickListener(deleteListener);
			adapter.setLoadedAllCommentsListener(loadedAllCommentsListener);
			adapter.setHeaderView(postLayout);
			commentsList.setAdapter(adapter);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// On API 33 and above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this
		// receiver.
		IntentFilter filter = new IntentFilter(BackgroundOperationService.ACTION_OPERATION_COMPLETE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(submitCommentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(submitCommentReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// unregisterReceiver throws if the receiver is not registered. Registration happens in
		// onStart, and the exception is logged and not rethrown.
		try {
			getActivity().unregisterReceiver(submitCommentReceiver);
		} catch (Exception ex) {
			CyririoErrorHelper.logException(ex);
		}
		
		// Acquisition stops here whatever the visibility hint, so it cannot keep running after the
		// fragment stops.
		AddressProvider.getInstance(getActivity()).stopAcquiringLocation();
	}

	@Override
	public void setSelectedNewsPost(NewsPost newsPost) {
		selectedNewsPost = newsPost;
		
		if (getView() != null) {
			updateViewValues();
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(selectedNewsPost.getDate());
			adapter = new CommentsEndlessAdapter(getActivity(), calendar, selectedNewsPost.getPostId());
			adapter.setHeaderView(postLayout);
			commentsList.setAdapter(adapter);
			adapter.setDeleteClickListener(deleteListener);
			adapter.setLoadedAllCommentsListener(loadedAllCommentsListener);
		}
	}

	/**
	 * Fills the header from selectedNewsPost, requests the likers when there are any, and reveals
	 * the canvas after a delay.
	 */
	private void updateViewValues() {
		ProfileService.getInstance().setUserProfilePhoto(selectedNewsPost.getUser().getAmazonPhoto(), authorPortrait);
		authorName.setText(selectedNewsPost.getUser().getFullName());
		authorName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileService.getInstance().openFriendProfile(getActivity(), selectedNewsPost.getUser(), false);
			}
		});
		
		String timeDiff = DateTimeUtils.getInstance(getActivity()).getTimeDiffString(selectedNewsPost.getDate().getTime());
		// The location part is added only when the location is non-null and not
		// CreatedNewsPost.UNKNOWN, ignoring case. For a time string T and location L the line
		// reads "T", the near label, then "L", separated by spaces; otherwise it is just "T".
		String address = selectedNewsPost.getLocation() != null && !selectedNewsPost.getLocation().equalsIgnoreCase(CreatedNewsPost.UNKNOWN) 
				? " " + getActivity().getString(R.string.newsfeed_near_label) + " " + selectedNewsPost.getLocation() : "";
		postLocation.setText(timeDiff + address);
		canvas.loadDataWithBaseURL("", selectedNewsPost.getHtmlCode(), "text/html", "UTF8", "");
		// With at least one like, the likers are fetched asynchronously and the callback passes a
		// non-null list to updateLikersLayout, or logs the error. With none, the whole like row is
		// hidden.
		if (selectedNewsPost.getLikes() > 0) {
			likeLayout.setVisibility(android.view.View.VISIBLE);
			NewsService.Callback callback = new NewsService.Callback() {
				@Override
				public void onPostLikersResult(List<Pair<Integer, String>> likers, Throwable exception) {
					if (likers != null) {
						updateLikersLayout(likers);
					} else {
						CyririoErrorHelper.logException(TAG, "Failed to get post likers", exception);
					}
				}
			};
			NewsService.getInstance().getPostLikersAsync(
					callback,
					PreferencesHelper.getToken(getActivity()), 
					selectedNewsPost.getPostId());
		} else {
			likeLayout.setVisibility(android.view.View.GONE);
			lastLiker.setVisibility(android.view.View.GONE);
			andText.setVisibility(android.view.View.GONE);
			likesButton.setVisibility(android.view.View.GONE);
			othersLike.setVisibility(android.view.View.GONE);
		}
		
		// The canvas becomes visible CANVAS_SHOW_DELAY ms after the HTML load is started.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				canvas.setVisibility(android.view.View.VISIBLE);
			}
		}, CANVAS_SHOW_DELAY);
	}

	/**
	 * Returns early on an empty list. Otherwise the first value of each pair is joined into a
	 * parenthesised list: ids 7 and 12 give "(7, 12, ", and the two deleteCharAt calls remove the
	 * trailing space and comma to make "(7, 12)". This builder is the lookup passed to UserCache.
	 */
	private void updateLikersLayout(final List<Pair<Integer, String>> result) {
		if (result.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < result.size(); i++) {
			sb.append(result.get(i).first.toString());
			sb.append(", ");
		}
		sb.deleteCharAt(sb.length()-1).deleteCharAt(sb.length()-1).append(")");

		final UserContact user = UserCache.getUserContact(getActivity().getApplicationContext(), sb);
		// View.post runs this on the UI thread, so the view changes are safe to make from the
		// likers callback.
		authorName.post(new Runnable() {
			@Override
			public void run() {
				if (user != null) {
					// One like shows "Name" plus the singular text. With more, likesButton shows
					// likes minus one, so 4 likes read "Name and 3 others" plus the plural text,
					// and tapping it goes to the activity's likes screen.
					if (selectedNewsPost.getLikes() == 1) {
						lastLiker.setVisibility(android.view.View.VISIBLE);
						lastLiker.setText(user.getFullName());
						andText.setVisibility(android.view.View.GONE);
						likesButton.setVisibility(android.view.View.GONE);
						othersLike.setVisibility(android.view.View.VISIBLE);
						othersLike.setText(" " + getActivity().getString(R.string.newsfeed_likes_this));
					} else {
						lastLiker.setVisibility(android.view.View.VISIBLE);
						lastLiker.setText(user.getFullName());
						andText.setVisibility(android.view.View.VISIBLE);
						andText.setText(getString(R.string.and));
						likesButton.setVisibility(android.view.View.VISIBLE);
						likesButton.setText((selectedNewsPost.getLikes()-1) + " " + getString(R.string.newsfeed_others));
						othersLike.setVisibility(android.view.View.VISIBLE);
						othersLike.setText(" " + getActivity().getString(R.string.newsfeed_like_this));
						likesButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((NewsfeedNavigationInterface)getActivity()).onLikesClicked(selectedNewsPost);
							}
						});
					}
					lastLiker.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ProfileService.getInstance().openFriendProfile(getActivity(), user, false);
						}
					});
				} else {
					// With no cached contact, the name and the "and" text are hidden and
					// likesButton counts every id in the list rather than likes minus one.
					if (selectedNewsPost.getLikes() > 0) {
						lastLiker.setVisibility(android.view.View.GONE);
						andText.setVisibility(android.view.View.GONE);
						likesButton.setText(result.size() + " " + getActivity().getString(R.string.newsfeed_others));
						likesButton.setVisibility(android.view.View.VISIBLE);
						othersLike.setVisibility(android.view.View.VISIBLE);
					} 
				}
			}
		});
	}
}
