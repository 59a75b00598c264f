/*
 * Holds news posts in an in-memory list and binds each one to a reusable list row whose child
 * views are cached in a ViewHolder stored in the row's tag. setValues tags every clickable child
 * with the row's position, and the shared listener fields read that tag back to forward clicks to
 * one NewsPostClickListener, doing nothing while none is set. The list-changing methods only edit
 * the list, so callers must call notifyDataSetChanged themselves before the rows show the change.
 * The post id last loaded into a row's WebView is kept in that WebView's tag, so the HTML is
 * reloaded only when a recycled row shows a different post.
 */
package com.cyririo.android.newsfeed.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.DateTimeUtils;

import java.util.ArrayList;

public class StreamAdapter extends BaseAdapter implements ListAdapter {
	public static final String FILE_ANDROID_ASSET_EMPTY_HTML = "file://android_asset/empty.html";
	/**
	 * Loaded once in the constructor and shared by all rows; setValues switches the delete icon
	 * between this and the loading drawable.
	 */
	private Drawable deleteDrawable;
	private Drawable loadingAnimationDrawable;
	/**
	 * Backing list; an item's index here is both its adapter position and its item id.
	 */
	private ArrayList<NewsPost> newsPosts = new ArrayList<NewsPost>();
	private NewsPostWebViewClient webViewClient;
	private NewsPostClickListener clickListener;
	/**
	 * Shared by all rows: the clicked view's tag must already hold an Integer position, which
	 * setValues sets on every bind.
	 */
	private OnClickListener profileListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clickListener != null)
				clickListener.onProfile((Integer)v.getTag());
		}
	};
	
	private OnClickListener likeListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clickListener != null)
				clickListener.onLike((Integer)v.getTag());
		}
	};
	
	private OnClickListener viewLikesListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clickListener != null)
				clickListener.onViewLikes((Integer)v.getTag());
		}
	};
	
	private OnClickListener commentListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clickListener != null)
				clickListener.onComment((Integer)v.getTag());
		}
	};
	
	private OnClickListener deleteListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clickListener != null)
				clickListener.onDelete((Integer)v.getTag());
		}
	};
	
	/**
	 * Receives positions in the backing list, read from the tag of the clicked view.
	 */
	public static interface NewsPostClickListener {
		public void onProfile(int position);
		public void onLike(int position);
		public void onViewLikes(int position);
		public void onComment(int position);
		public void onDelete(int position);
	}
	
	/**
	 * Resources are read here once, and the one WebViewClient created here is set on the WebView
	 * of every row.
	 */
	public StreamAdapter(Context pContext) {
		super();
		deleteDrawable = pContext.getResources().getDrawable(R.drawable.news_delete_icon);
		loadingAnimationDrawable = pContext.getResources().getDrawable(R.drawable.loading_animation_blue);
		this.webViewClient = new NewsPostWebViewClient();
	}

	
	@Override
	public int getCount() {
		return newsPosts.size();
	}

	@Override
	public Object getItem(int position) {
		return newsPosts.get(position);
	}

	@Override
	public long getItemId(int position) {		
		// Ids are positions, so an item's id changes when an item is inserted or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view without a holder tag cannot be rebound, so a new row is inflated and given a
		// fresh holder.
		if(convertView == null || convertView.getTag() == null){
        	LayoutInflater	inflater = LayoutInflater.from(parent.getContext());
        	// Inflated with a null root, so the layout's root layout params are not resolved
        	// against the parent.
        	convertView = inflater.inflate(R.layout.newsfeed_post, null);
        	
        	ViewHolder holder = new ViewHolder(parent.getContext(), convertView);
        	convertView.setTag(holder);
        }
		
		NewsPost post = newsPosts.get(position);
        
		ViewHolder holder = (ViewHolder) convertView.getTag();
        // The application context is what setValues uses for strings, time formatting and
        // animation loading.
        holder.setValues(parent.getContext().getApplicationContext(), post, position);
         
		convertView.setLongClickable(true);
		
		return convertView;
		
	}
	
	/**
	 * Looks up the row's child views once per inflated row so that later binds skip findViewById.
	 */
	private class ViewHolder {
		public Button commentButton;
		public Button likeButton;
		public Button likes;
		public Button comments;
		public ImageView portrait;
		public TextView name;
		public TextView location;
		public WebView canvas;
		public ImageView delete;
		public TextView privateNews;
		
		public ViewHolder(Context pContext, View pView) {
			portrait = (ImageView)pView.findViewById(R.id.newsfeedPostPortrait);
			name = (TextView)pView.findViewById(R.id.newsfeedPostAuthor);
			location = (TextView)pView.findViewById(R.id.newsfeedPostLocation);
			
			canvas = (WebView) pView.findViewById(R.id.newsfeedPostCanvas);
			// Per-row WebView settings: file access off, JavaScript on and a default font size of
			// 15.
			canvas.getSettings().setAllowFileAccess(false);
			canvas.getSettings().setJavaScriptEnabled(true);
			canvas.getSettings().setDefaultFontSize(15);
			
			likeButton = (Button) pView.findViewById(R.id.newsfeedPostLike);
			commentButton = (Button) pView.findViewById(R.id.newsfeedPostComment);
			
			likes = (Button)pView.findViewById(R.id.newsfeedPostLikes);
			comments = (Button)pView.findViewById(R.id.newsfeedPostComments);
			delete = (ImageView)pView.findViewById(R.id.newsfeedDeleteButton);
			
			privateNews = (TextView)pView.findViewById(R.id.newsfeedPrivatePostText);
			
			portrait.setLongClickable(true);
			name.setLongClickable(true);
			likeButton.setLongClickable(true);
			commentButton.setLongClickable(true);
			likes.setLongClickable(true);
			comments.setLongClickable(true);
			
			canvas.setWebViewClient(webViewClient);
		}
		
		public void setValues(Context context, NewsPost newsPost, int pPosition) {
			ProfileService.getInstance().setUserProfilePhoto(newsPost.getUser().getAmazonPhoto(), portrait);
			name.setText(newsPost.getUser().getFullName());
			// Relative time text computed from the post date in milliseconds.
			String diffTime = DateTimeUtils.getInstance(context).getTimeDiffString(newsPost.getDate().getTime());
			
        	String dateTime;
        	// Location text is diffTime, the near label and the location joined by single spaces;
        	// a null location or one equal to UNKNOWN, ignoring case, shows diffTime alone.
        	if(newsPost.getLocation() != null && !newsPost.getLocation().equalsIgnoreCase(CreatedNewsPost.UNKNOWN)){
        		dateTime = diffTime + " " + context.getString(R.string.newsfeed_near_label) + " " + newsPost.getLocation();
        	}else{
        		dateTime = diffTime;
        	}
        	
        	location.setText(dateTime);
        	
        	// The tag holds the post id last loaded into this WebView; for example, a row recycled
        	// from post 7 to post 9 compares 7 with 9 and reloads, while binding post 9 again
        	// skips loading.
        	if(canvas.getTag() == null ||  (Integer)canvas.getTag() != newsPost.getPostId()){
        		StringBuilder html = new StringBuilder();
        		// load an empty page first so the previous post's content is cleared
        		html.append("<!DOCTYPE html>\n");
        		html.append("<html>\n");
        		html.append("<head>\n");
        		html.append("    <title></title>\n");
        		html.append("</head>\n");
        		html.append("<body>\n");
        		html.append("\n");
        		html.append("</body>\n");
        		html.append("</html>");
        		canvas.loadData(html.toString(), "text/html", "UTF8");
        		// The post's HTML is loaded with an empty base URL and an empty history URL.
        		canvas.loadDataWithBaseURL("", newsPost.getHtmlCode(), "text/html", "UTF8", "");
        	}
        	
        	// Stored after loading so the next bind of the same post skips the reload.
        	canvas.setTag(newsPost.getPostId());
        	// A private post shows the private label and hides all four like and comment controls.
        	if(newsPost.isPrivate()){
        		privateNews.setVisibility(View.VISIBLE);
        		likeButton.setVisibility(View.GONE);
        		commentButton.setVisibility(View.GONE);
        		likes.setVisibility(View.GONE);
        		comments.setVisibility(View.GONE);
        	}else{
        		likeButton.setVisibility(View.VISIBLE);
        		commentButton.setVisibility(View.VISIBLE);
        		// A count button is shown only when its count is above zero; with zero it is
        		// hidden instead of showing "0".
        		if(newsPost.getLikes() > 0){
        			likes.setText(String.valueOf(newsPost.getLikes()));
        			likes.setVisibility(View.VISIBLE);
        		}else{
        			likes.setVisibility(View.GONE);
        		}
        		if(newsPost.getComments() > 0){
        			comments.setText(String.valueOf(newsPost.getComments()));
        			comments.setVisibility(View.VISIBLE);
        		}else{
        			comments.setVisibility(View.GONE);
        		}
        		privateNews.setVisibility(View.GONE);
        	}
        	
        	// While a delete is pending the icon shows the rotating loading drawable and has no
        	// click listener; otherwise the delete icon and listener are restored and any
        	// animation is cleared.
        	if (newsPost.isWaitingDelete())
        	{
        		delete.setImageDrawable(loadingAnimationDrawable);
        		Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation);
        		delete.setAnimation(myFadeInAnimation);
        		delete.setOnClickListener(null);
        	}
        	else
        	{
        		delete.setImageDrawable(deleteDrawable);
        		delete.clearAnimation();
        		delete.setOnClickListener(deleteListener);
        	}
        	
        	// The like button stays disabled while a like is pending.
        	if (newsPost.isWaitingLike())
        	{
        		likeButton.setEnabled(false);
        	}
        	else
        	{
        		likeButton.setEnabled(true);
        	}
        	
        	// Tags are set again on every bind because a recycled row may now stand at a different
        	// position.
        	name.setTag(pPosition);
        	portrait.setTag(pPosition);
        	likeButton.setTag(pPosition);
        	// The button text shows the action the next click will take: unlike when the user
        	// already likes the post, like otherwise.
        	if (newsPost.isLikedByMe())
        	{
        		likeButton.setText(context.getString(R.string.newsfeed_unlike));
        	}
        	else
        	{
        		likeButton.setText(context.getString(R.string.newsfeed_like));
        	}
        	
        	commentButton.setTag(pPosition);
        	likes.setTag(pPosition);
        	comments.setTag(pPosition);
        	delete.setTag(pPosition);
        	
        	name.setOnClickListener(profileListener);
        	portrait.setOnClickListener(profileListener);
        	likeButton.setOnClickListener(likeListener);
        	likes.setOnClickListener(viewLikesListener);
        	commentButton.setOnClickListener(commentListener);
        	// Both the comment button and the comment count go to onComment.
        	comments.setOnClickListener(commentListener);        	
        	
        	// The delete icon is visible only for a post marked selected.
        	if (newsPost.getSelected()){
        		delete.setVisibility(View.VISIBLE);
        	}else{
        		delete.setVisibility(View.GONE);
        	}
		}
		
	}
	
	/**
	 * Appends to the end; the list does not refresh until notifyDataSetChanged is called.
	 */
	public void add(NewsPost newsPost)	{
		newsPosts.add(newsPost);
	}
	
	public void setClickListener(NewsPostClickListener listener) {
		this.clickListener = listener;
	}
	
	public void addAll(ArrayList<NewsPost> posts) {
		newsPosts.addAll(posts);
	}
	
	/**
	 * Linear scan that returns the first post with the id, or null when none matches.
	 */
	public NewsPost getItemWithId(int pPostId) {
		for (NewsPost newsPost: newsPosts) {
			if (newsPost.getPostId() == pPostId)
				return newsPost;
		}
		
		return null;
	}
	
	/**
	 * Removes only the first post with the id and returns whether one was found; later positions
	 * shift down by one.
	 */
	public boolean removeItemWithId(int pPostId)	{
		for (int i=0; i<newsPosts.size(); ++i)	{
			if (newsPosts.get(i).getPostId() == pPostId)	{
				newsPosts.remove(i);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Inserts at pPosition and shifts later posts up by one, so the position tags on rows already
	 * bound are out of date until the rows are bound again.
	 */
	public void add(NewsPost newsPost, int pPosition) {
		newsPosts.add(pPosition, newsPost);
	}

	public void clear() {
		newsPosts.clear();
	}

	/**
	 * Throws IndexOutOfBoundsException when pPosition is not a valid index.
	 */
	public void removeItemAt(int pPosition) {
		newsPosts.remove(pPosition);
	}

	/**
	 * Replaces the first post with the id in place, keeping its position; does nothing when no
	 * post matches.
	 */
	public void setItemWithId(int pPostId, NewsPost newsPost) {
		int location = -1;
		
		for (int i=0; i<newsPosts.size(); ++i) {
			if (newsPosts.get(i).getPostId() == pPostId) {
				location = i;
				break;
			}
		}
		
		if (location > -1)
			newsPosts.set(location, newsPost);
	}
}
