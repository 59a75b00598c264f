/*
 * Shows one news post with its author, relative time and location, rendered HTML body, a like
 * toggle and a grid of the users who liked it. The post is taken from the cache by the id argument
 * in onCreate or supplied later through setSelectedNewsPost, and updateViewValues fills the views
 * only once the view exists. A like tap starts the background operation service and disables the
 * button. The receiver, registered between onStart and onStop, applies the broadcast result by
 * flipping the liked flag, adjusting the count and adding or removing the current user in the
 * grid. The handler runs network callbacks and the delayed canvas reveal on the main thread.
 */
package com.cyririo.android.newsfeed.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.newsfeed.controller.LikersGridAdapter;
import com.cyririo.android.newsfeed.controller.NewsPostFragment;
import com.cyririo.android.newsfeed.controller.NewsPostWebViewClient;
import com.cyririo.android.newsfeed.model.NewsCache;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.newsfeed.NewsfeedActivity;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.BackgroundOperationService.BackgroundOperationType;
import com.cyririo.android.util.DateTimeUtils;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.ExpandableHeightGridView;

import java.util.List;

public class LikesFragment extends Fragment implements NewsPostFragment {
    /**
     * Milliseconds between starting the HTML load and making the canvas visible.
     */
    private final static int CANVAS_SHOW_DELAY = 400;

    /**
     * Stays null when the post id argument is 0 or less; the like click and the receiver return
     * early while it is null.
     */
    private NewsPost selectedNewsPost;

    private ImageView authorPortrait;
    private TextView authorName;
    private TextView postLocation;
    private WebView canvas;
    private Button likeButton;
    private Button likesButton;

    private ExpandableHeightGridView gridView;
    /**
     * Holds pairs of user id and photo for the likers; it is created in onCreate, so its contents
     * outlive a recreated view.
     */
    private LikersGridAdapter adapter;

    private ImageView loadingAnimation;

    private Handler handler;

    /**
     * Built in onCreate, registered in onStart and unregistered in onStop, so results arrive only
     * while the fragment is started.
     */
    private BroadcastReceiver operationResultReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the key is absent, and then no cache lookup is done.
        int postId = getArguments().getInt(NewsfeedActivity.POST_ID);
        if (postId > 0)
            this.selectedNewsPost = NewsCache.getById(getActivity().getApplicationContext(), postId);
        // Created on the main thread, so runnables posted to it may touch views.
        handler = new Handler();
        adapter = new LikersGridAdapter(getActivity());
        operationResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle extras = intent.getExtras();
                // The broadcast must carry the operation type, because a switch on a null enum
                // throws NullPointerException.
                BackgroundOperationType type = (BackgroundOperationType) extras.get(BackgroundOperationService.EXTRA_OPERATION_TYPE);
                // Defaults to -1 when absent, which the branch below treats as a failure.
                int sourceId = intent.getIntExtra(BackgroundOperationService.EXTRA_SOURCE_ID, -1);
                boolean result = intent.getBooleanExtra(BackgroundOperationService.EXTRA_RESULT, false);

                // Only like results matter here; broadcasts for any other operation type are
                // ignored.
                switch (type) {
                    case LikeNewsPost:
                        if(selectedNewsPost == null) return;
                        // A positive id for a different post belongs to a like made elsewhere, so
                        // it must not change this screen.
                        if (sourceId > 0 && sourceId != selectedNewsPost.getPostId()) return;
                        // An id of 0 or less, including the -1 default, means the service named no
                        // post and is shown as a like error.
                        if (sourceId > 0) {
                            likeButton.setEnabled(true);
                            if (result) {
                                // The request asked for the opposite of the current state, so
                                // success toggles it locally. For example, not liked with 3 likes
                                // becomes liked with 4, the current user is appended to the grid
                                // and the button reads unlike.
                                selectedNewsPost.setLikedByMe(!selectedNewsPost.isLikedByMe());
                                UserContact me = GlobalUserService.getInstance().getMe();
                                if (selectedNewsPost.isLikedByMe()) {
                                    likeButton.setText(getString(R.string.newsfeed_unlike));
                                    selectedNewsPost.setLikes(selectedNewsPost.getLikes() + 1);
                                    adapter.add(new Pair<Integer, String>(me.getUserId(), me.getAmazonPhoto()));
                                    adapter.notifyDataSetChanged();
                                } else {
                                    likeButton.setText(getString(R.string.newsfeed_like));
                                    selectedNewsPost.setLikes(selectedNewsPost.getLikes() - 1);
                                    // Removes the current user's entry from the grid by user id.
                                    adapter.remove(me.getUserId());
                                    adapter.notifyDataSetChanged();
                                }
                                likesButton.setText(String.valueOf(selectedNewsPost.getLikes()));
                            } else {
                                Toast.makeText(LikesFragment.this.getActivity(), LikesFragment.this.getActivity().getString(R.string
                                        .newsfeed_like_error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(LikesFragment.this.getActivity(), LikesFragment.this.getActivity().getString(R.string
                                    .newsfeed_like_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Results broadcast while the fragment is stopped are not received.
        IntentFilter filter = new IntentFilter(BackgroundOperationService.ACTION_OPERATION_COMPLETE);
        getActivity().registerReceiver(operationResultReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned root to the
        // container.
        View root = inflater.inflate(R.layout.newsfeed_likes_fragment, container, false);

        authorPortrait = (ImageView) root.findViewById(R.id.newsfeedPostPortrait);
        authorName = (TextView) root.findViewById(R.id.newsfeedPostAuthor);
        postLocation = (TextView) root.findViewById(R.id.newsfeedPostLocation);
        canvas = (WebView) root.findViewById(R.id.newsfeedPostCanvas);
        likeButton = (Button) root.findViewById(R.id.newsfeedPostLike);
        likesButton = (Button) root.findViewById(R.id.newsfeedPostLikes);
        canvas.setWebViewClient(new NewsPostWebViewClient());


        // Sends the post id and the requested new state, the opposite of isLikedByMe, to the
        // service. The button stays disabled until a matching broadcast re-enables it, which
        // blocks a second request while one is pending.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedNewsPost == null) return;
                Intent operationIntent = BackgroundOperationService.createIntent(getActivity().getApplicationContext(),
                        BackgroundOperationType.LikeNewsPost, null);
                operationIntent.putExtra(BackgroundOperationService.EXTRA_OPERATION_DATA, selectedNewsPost.getPostId());
                operationIntent.putExtra(NewsPost.EXTRA_LIKE, !selectedNewsPost.isLikedByMe());
                getActivity().startService(operationIntent);
                likeButton.setEnabled(false);
            }
        });

        gridView = (ExpandableHeightGridView) root.findViewById(R.id.newsfeedLikersGrid);
        gridView.setAdapter(adapter);
        gridView.setExpanded(true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first element of the pair is the liker's user id, which the profile screen
                // receives.
                Integer userId = adapter.getItem(position).first;
                Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                profileIntent.putExtra(ProfileActivity.USER_ID_EXTRA, userId);
                startActivity(profileIntent);
            }
        });

        loadingAnimation = (ImageView) root.findViewById(R.id.loadingAnimation);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // When the post is already known, the views are filled now; otherwise setSelectedNewsPost
        // fills them later.
        if (selectedNewsPost != null)
            updateViewValues();
    }


    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws when the receiver is not registered, and that is logged
        // instead of crashing the stop.
        try {
            getActivity().unregisterReceiver(operationResultReceiver);
        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        }

    }


    @Override
    public void setSelectedNewsPost(NewsPost newsPost) {
        this.selectedNewsPost = newsPost;
        // Before the view exists the post is only stored, and onViewCreated renders it.
        if (getView() != null)
            updateViewValues();
    }

    /**
     * Fills every view from selectedNewsPost, which must be non-null, and the views must already
     * be bound by onCreateView. It also clears the grid and refetches the likers when the count is
     * positive.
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

        DateTimeUtils dateTimeUtils;
        dateTimeUtils = DateTimeUtils.getInstance(getActivity());
        // The post date is passed in epoch milliseconds to build the relative time text.
        String timediff = dateTimeUtils.getTimeDiffString(selectedNewsPost.getDate().getTime());
        String locationText = "";
        // The suffix is added only when a location is present and is not the UNKNOWN marker,
        // compared case-insensitively. It is built as a space, the near label, a space and the
        // location, then appended to the time text.
        if (selectedNewsPost.getLocation() != null && !selectedNewsPost.getLocation().equalsIgnoreCase(CreatedNewsPost.UNKNOWN))
            locationText = " " + getActivity().getString(R.string.newsfeed_near_label) + " " + selectedNewsPost.getLocation();

        postLocation.setText(timediff + locationText);

        // No base URL, and an empty history URL; the body is loaded as an HTML string.
        canvas.loadDataWithBaseURL(null, selectedNewsPost.getHtmlCode(), "text/html", "UTF8", "");

        if (selectedNewsPost.isLikedByMe()) {
            likeButton.setText(getString(R.string.newsfeed_unlike));
        } else {
            likeButton.setText(getString(R.string.newsfeed_like));
        }

        likesButton.setText(String.valueOf(selectedNewsPost.getLikes()));

        // Likers are fetched only for a positive count; with zero likes, the grid keeps whatever
        // it already holds.
        if (selectedNewsPost.getLikes() > 0 ){
            NewsService.Callback postLikersCallback = new NewsService.Callback() {
                @Override
                public void onPostLikersResult(final List<Pair<Integer, String>> lsitResult, Throwable error) {
                    if (lsitResult != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateLikersGridLayout(lsitResult);
                            }
                        });
                    } else {
                        CyririoErrorHelper.logException("CommentsFragment", "Failed to get post likers", error);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingAnimation.setVisibility(View.GONE);
                                loadingAnimation.clearAnimation();
                            }
                        });
                    }
                }
            };
            // Cleared before the fetch so that likers from a previously shown post do not linger
            // while loading.
            adapter.clear();
            adapter.notifyDataSetChanged();
            NewsService.getInstance().getPostLikersAsync(postLikersCallback, PreferencesHelper.getToken(getActivity()), selectedNewsPost.getPostId());
            // The spinner is shown until the callback hides it in either branch.
            loadingAnimation.setVisibility(View.VISIBLE);
            loadingAnimation.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotation));
        }

        // Runs on every call, so the canvas becomes visible 400 ms after each load starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                canvas.setVisibility(View.VISIBLE);
            }
        }, CANVAS_SHOW_DELAY);
    }

    /**
     * Replaces the grid contents wholesale with the server list and stops the spinner. It runs on
     * the main thread through the handler.
     */
    private void updateLikersGridLayout(final List<Pair<Integer, String>> users) {
        loadingAnimation.setVisibility(View.GONE);
        loadingAnimation.clearAnimation();
        adapter.clear();
        adapter.addAll(users);
        adapter.notifyDataSetChanged();
    }
}
