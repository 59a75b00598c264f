/*
 * Binds one news post to a card's widgets, which it finds either in an activity's layout or in a
 * row view. After construction, and after setNewsPost when the view constructor is used, callers
 * run populateNewsPost, initVisibilities and setOnclickListener, and each of them reads newsPost.
 * One click handler dispatches on view id: it opens the owner's profile, opens the post drill-down
 * screen, or toggles the like through a network request. A like counts only after the server
 * reports success. Then the shared cache, the post's flag, its count and the labels are all
 * updated.
 */
package com.cyririo.android.newsfeed.redesign.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.newsfeed.controller.NewsPostWebViewClient;
import com.cyririo.android.newsfeed.model.NewsCacheRedesign;
import com.cyririo.android.newsfeed.model.NewsPostRedesign;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.newsfeed.redesign.PostDownDrillActivity;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.NewsServiceRetrofit;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.DateTimeUtils;
import com.cyririo.android.util.PreferencesHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CardView implements View.OnClickListener {

    private static final String TAG = CardView.class.getName();
    private TextView name;
    private TextView secondText;
    private ImageView userPhoto;
    private WebView webView;
    private LinearLayout commentBtn;
    private LinearLayout likeBtn;
    private NewsPostRedesign newsPost;
    private Context context;
    private NewsPostWebViewClient webViewClient;
    private TextView likeTextBtn;
    private TextView commentsCount;
    private TextView likesCount;
    private ImageView dot;
    private LinearLayout likesCommentsNumbers;
    private RelativeLayout reactionSection;
    private TextView privateNewsPost;

    /**
     * Looks up views in the activity's content, and the activity also serves as the context for
     * intents, strings and toasts.
     */
    public CardView(Activity activity, NewsPostRedesign newsPost){
        name = (TextView) activity.findViewById(R.id.user_name);
        secondText = (TextView) activity.findViewById(R.id.second_text);
        userPhoto = (ImageView) activity.findViewById(R.id.user_photo);
        webView = (WebView) activity.findViewById(R.id.news_feed_content);
        commentBtn = (LinearLayout) activity.findViewById(R.id.btn_comment);
        likesCommentsNumbers = (LinearLayout) activity.findViewById(R.id.likes_comments_numbers);
        likesCount = (TextView) activity.findViewById(R.id.like_no_txt);
        commentsCount = (TextView) activity.findViewById(R.id.comments_no_txt);
        likeBtn = (LinearLayout) activity.findViewById(R.id.btn_like);
        dot = (ImageView) activity.findViewById(R.id.dot);
        reactionSection = (RelativeLayout) activity.findViewById(R.id.reaction_section);
        likeTextBtn = (TextView) activity.findViewById(R.id.btn_like_txt);
        privateNewsPost = (TextView) activity.findViewById(R.id.private_news_post);
        context = activity;
        webViewClient = new NewsPostWebViewClient();
        this.newsPost = newsPost;
    }

    /**
     * This constructor does not set newsPost, so setNewsPost has to run before populateNewsPost,
     * initVisibilities or a click.
     */
    public CardView(View view, Context context) {
        name = (TextView) view.findViewById(R.id.user_name);
        secondText = (TextView) view.findViewById(R.id.second_text);
        userPhoto = (ImageView) view.findViewById(R.id.user_photo);
        webView = (WebView) view.findViewById(R.id.news_feed_content);
        commentBtn = (LinearLayout) view.findViewById(R.id.btn_comment);
        likesCommentsNumbers = (LinearLayout) view.findViewById(R.id.likes_comments_numbers);
        likesCount = (TextView) view.findViewById(R.id.like_no_txt);
        likeBtn = (LinearLayout) view.findViewById(R.id.btn_like);
        commentsCount = (TextView) view.findViewById(R.id.comments_no_txt);
        reactionSection = (RelativeLayout) view.findViewById(R.id.reaction_section);
        dot = (ImageView) view.findViewById(R.id.dot);
        privateNewsPost = (TextView) view.findViewById(R.id.private_news_post);
        this.context = context;
        webViewClient = new NewsPostWebViewClient();
        likeTextBtn = (TextView) view.findViewById(R.id.btn_like_txt);
    }

    /**
     * A private post hides the whole reaction section, including the like and comment buttons, and
     * shows a private label in its place.
     */
    public void initVisibilities(){
        if(newsPost.isPrivate()){
            reactionSection.setVisibility(View.GONE);
            privateNewsPost.setVisibility(View.VISIBLE);
        }else{
            privateNewsPost.setVisibility(View.GONE);
            reactionSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The card itself handles every click and uses onClick's switch to tell the views apart;
     * secondText and the web view get no listener.
     */
    public void setOnclickListener(){
        name.setOnClickListener(this);
        userPhoto.setOnClickListener(this);
        commentBtn.setOnClickListener(this);
        commentsCount.setOnClickListener(this);
        likesCount.setOnClickListener(this);
        likeBtn.setOnClickListener(this);
    }

    /**
     * Enables JavaScript and file access for the post's HTML and sets a default font size of 15.
     */
    private void setWebViewProperties(){
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultFontSize(15);
        webView.setWebViewClient(webViewClient);
    }

    public NewsPostRedesign getNewsPost() {
        return newsPost;
    }

    public void setNewsPost(NewsPostRedesign newsPost) {
        this.newsPost = newsPost;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_photo:
            case R.id.user_name:
                Intent profileIntent = new Intent(context,ProfileActivity.class);
                profileIntent.putExtra(ProfileActivity.USER_ID_EXTRA,this.newsPost.getOwner().getId());
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity.
                profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(profileIntent);
                break;
            case R.id.btn_comment:
                // Without a connection the user sees a toast and stays on the feed.
                boolean isConnected = CheckNetworkConnectivity.checkNow(context);
                if (!isConnected) {
                    handleNoWirelessConnection(context);
                    return;
                }
                Intent intent = new Intent(context, PostDownDrillActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // "ShouldScroll" is true here and false when a count is tapped, so the drill-down
                // screen knows which button was used.
                intent.putExtra("ShouldScroll", true);
                // Putting the post in the intent requires NewsPostRedesign to be Parcelable or
                // Serializable.
                intent.putExtra("SelectedNewsPost", newsPost);
                context.startActivity(intent);
                break;
            case R.id.btn_like:
                // The flag has not changed yet, so the label still matches the current state; the
                // toggle itself happens in the success callback.
                setLikeBtnText();
                sendLikeRequest();
                break;
            case R.id.like_no_txt:
            case R.id.comments_no_txt:
                // When a count is tapped inside the drill-down screen, nothing is opened, because
                // that screen already shows the post.
                if (!(context instanceof PostDownDrillActivity)){
                    Intent startIntent = new Intent(context, PostDownDrillActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("ShouldScroll", false);
                    startIntent.putExtra("SelectedNewsPost", newsPost);

                    context.startActivity(startIntent);
                }
                break;
            default:
                Log.w(CardView.class.getName(), "Illegal option");
                break;
        }
    }

    private void sendLikeRequest() {
        boolean isConnected = CheckNetworkConnectivity.checkNow(context);
        if (!isConnected) {
            handleNoWirelessConnection(context);
            return;
        }

        // Sends the wanted new state, the inverse of the current flag, with the stored user token.
        NewsServiceRetrofit.getInstance().getApi().likeNewsPost(PreferencesHelper.getToken(context), newsPost.getId(),!newsPost.isUserLiked()).enqueue(new Callback<ServiceResult>() {
            @Override
            public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                if (response.isSuccessful()) {
                    if (response.body().isSuccess()) {
                        // The cache change is worked out before the flag flips: a post not yet
                        // liked gets +1. For example, liked false with 4 likes gives a cache
                        // change of +1, then the flag becomes true and the count becomes 5.
                        NewsCacheRedesign.updateLikes(CyriRioApplication.getInstance().getApplicationContext(),newsPost.getId(),newsPost.isUserLiked() ? -1 : +1,true);
                        newsPost.setUserLiked(!newsPost.isUserLiked());
                        setLikeBtnText();
                        // This runs after the flip, so a post that is now liked gains one and an
                        // unliked one loses one.
                        newsPost.setLikesCount(newsPost.getLikesCount() + (newsPost.isUserLiked() ? +1 : -1));
                        populateCounts();

                        // Only the drill-down screen shows a voter list, so only that screen
                        // reloads it.
                        if (context instanceof PostDownDrillActivity){
                              /* update full voters list */
                            ((PostDownDrillActivity)context).loadFullVoters();

                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                }else {
                    // A non-2xx HTTP response goes to the shared HTTP error handler; the post's
                    // state stays unchanged.
                    ErrorHandling.handleHttpsErrors(context, response);
                }
            }


            @Override
            public void onFailure(Call<ServiceResult> call, Throwable t) {
                // A network failure is only logged: the flag, the count and the label keep their
                // old values.
                CyririoErrorHelper.logException("Cannot like/unlike post ", t);
            }

        });
    }

    /**
     * The toast uses the server_error string even though the cause is the local connection.
     */
    private void handleNoWirelessConnection(Context context) {
        CyririoErrorHelper.logMessage("No wireless connection");
        Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Fills the name, photo, time and location line, counts, HTML body and like label from
     * newsPost.
     */
    public void populateNewsPost() {
        name.setText(newsPost.getOwner().getFullName());
        ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(newsPost.getOwner().getAmazonPhoto(),userPhoto);

        setSecondTextInfo();

        populateCounts();

        populateViewHolder();
        setLikeBtnText();

    }

    private void setLikeBtnText() {
        if (newsPost.isUserLiked()){
            likeTextBtn.setText(context.getString(R.string.newsfeed_unlike));
        } else {
            likeTextBtn.setText(context.getString(R.string.newsfeed_like));
        }
    }
    /**
     * Sets every visibility on each call, because rebinding may leave views hidden by an earlier
     * post. For example, 0 comments and 3 likes shows the row and the likes count and hides the
     * dot and the comments count; with both counts above zero, everything shows; with both at
     * zero, the whole row is hidden.
     */
    public void populateCounts(){
        if(newsPost.getCommentsCount() ==0 && newsPost.getLikesCount() ==0){
            likesCommentsNumbers.setVisibility(View.GONE);
        } else {
            likesCommentsNumbers.setVisibility(View.VISIBLE);
        }

        if(newsPost.getCommentsCount()<=0){
            dot.setVisibility(View.GONE);
            commentsCount.setVisibility(View.GONE);
        }

        if(newsPost.getLikesCount()<=0){
            dot.setVisibility(View.GONE);
            likesCount.setVisibility(View.GONE);
        }

        if(newsPost.getCommentsCount()>0 && newsPost.getLikesCount()>0){
            likesCount.setVisibility(View.VISIBLE);
            dot.setVisibility(View.VISIBLE);
            commentsCount.setVisibility(View.VISIBLE);
            likesCommentsNumbers.setVisibility(View.VISIBLE);
        }

        if(newsPost.getCommentsCount()>0){
            commentsCount.setVisibility(View.VISIBLE);
        }

        if(newsPost.getLikesCount()>0){
            likesCount.setVisibility(View.VISIBLE);
        }
        int number = newsPost.getLikesCount();
        // Both labels get their text even while hidden, with each number put into a localized
        // template.
        likesCount.setText(String.format(context.getString(R.string.number_likes), number ));

        int numberComments = newsPost.getCommentsCount();
        commentsCount.setText(String.format(context.getString(R.string.number_comments), numberComments));
    }

    private void populateViewHolder(){
        setWebViewProperties();
        // The tag holds the id of the post already loaded, so a rebind of the same post skips
        // reloading. Before the new message is loaded, an empty HTML document replaces the old
        // content.
        if(webView.getTag()==null || (int)webView.getTag()!=newsPost.getId()) {
            webView.loadData("<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "    <title></title>\n" +
                    "</head>\n" +
                    "<body>\n\n" +
                    "</body>\n" +
                    "</html>", "text/html", "UTF8");
            String html = newsPost.getMessage();

            // The post message is HTML and is loaded with an empty base URL and an empty history
            // URL.
            webView.loadDataWithBaseURL("", html, "text/html", "UTF8", "");
        }
        // The tag is set after loading so the next bind can compare against this post.
        webView.setTag(newsPost.getId());
        webView.setWebViewClient(webViewClient);
    }

    private void setSecondTextInfo() {
        // The created date is in seconds; multiplying by 1000L in long arithmetic keeps, for
        // example, 1,500,000,000 seconds from overflowing int when turned into milliseconds.
        String timeLabel = DateTimeUtils.getInstance(context).getTimeDiffString(newsPost.getCreatedDate() * 1000L);
        StringBuilder secondTextInfo = new StringBuilder(timeLabel);
        // The location is appended only when it is not null and not equal to UNKNOWN, ignoring
        // case.
        if(newsPost.getLocation()!=null && !newsPost.getLocation().equalsIgnoreCase(CreatedNewsPost.UNKNOWN))
            secondTextInfo.append(" | " + context.getString(R.string.newsfeed_near_label) + " " + newsPost.getLocation());
        secondText.setText(secondTextInfo.toString());
    }

    public LinearLayout getCommentBtn() {
        return commentBtn;
    }

    /**
     * A replacement button does not get this card as its click listener unless setOnclickListener
     * runs again.
     */
    public void setCommentBtn(LinearLayout commentBtn) {
        this.commentBtn = commentBtn;
    }

}
