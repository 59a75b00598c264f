/*
 * Shows a scrolling stream of news posts through an endless adapter that starts from the date one
 * month before now. Row actions arrive through a click listener: like and delete start background
 * service operations, while comments and likes views are handed to the hosting activity, which
 * must implement NewsfeedNavigationInterface. A receiver registered in onStart and unregistered in
 * onStop applies like, delete and send results to posts found by id in the adapter, then refreshes
 * the list. A deleted row leaves the list before the request is sent and is restored if the
 * service reports failure.
 */
package com.cyririo.android.newsfeed.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.newsfeed.controller.NewsfeedNavigationInterface;
import com.cyririo.android.newsfeed.controller.StreamAdapter;
import com.cyririo.android.newsfeed.controller.StreamEndlessAdapter;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.BackgroundOperationService.BackgroundOperationType;
import com.cyririo.android.util.Log;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;

import java.util.Calendar;
import java.util.Locale;

public class StreamFragment extends Fragment {

    /**
     * Tag used for the debug log lines of this fragment.
     */
    public static final String TAG = "StreamFragment";

    /**
     * Created in onCreate so loaded posts survive view recreation; onCreateView checks its count
     * to choose between loading and resuming.
     */
    private StreamEndlessAdapter adapter;
    private BroadcastReceiver operationResultReceiver;
    private ListView streamListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Moves the start date back one calendar month; on 31 March the day is clamped, giving the
        // last day of February.
        calendar.add(Calendar.MONTH, -1);
        adapter = new StreamEndlessAdapter(getActivity(), calendar.getTime());
        adapter.setClickListener(new StreamAdapter.NewsPostClickListener() {
            @Override
            public void onLike(int position) {
                likeNewsPost(position);
            }

            @Override
            public void onComment(int position) {
                // The cast requires the host activity to implement NewsfeedNavigationInterface,
                // otherwise it throws ClassCastException.
                NewsfeedNavigationInterface navigationInterface = (NewsfeedNavigationInterface) getActivity();
                NewsPost post = (NewsPost) adapter.getItem(position);
                navigationInterface.onCommentsClicked(post);
            }

            @Override
            public void onProfile(int position) {
                NewsPost post = (NewsPost) adapter.getItem(position);
                ProfileService.getInstance().openFriendProfile(getActivity(), post.getUser(), false);
            }

            @Override
            public void onViewLikes(int position) {
                NewsfeedNavigationInterface navigationInterface = (NewsfeedNavigationInterface) getActivity();
                NewsPost post = (NewsPost) adapter.getItem(position);
                navigationInterface.onLikesClicked(post);
            }

            @Override
            public void onDelete(int position) {
                deleteNewsPost(position);
            }
        });
        operationResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // The broadcast must carry the operation type, because a switch on a null enum
                // throws NullPointerException.
                BackgroundOperationType type = (BackgroundOperationType) extras.get(BackgroundOperationService.EXTRA_OPERATION_TYPE);
                int sourceId = intent.getIntExtra(BackgroundOperationService.EXTRA_SOURCE_ID, -1);
                boolean result = intent.getBooleanExtra(BackgroundOperationService.EXTRA_RESULT, false);
                NewsPost post;
                switch (type) {
                    case LikeNewsPost:
                        // A positive source id is the post id, looked up by id rather than
                        // position because the list may have changed since the request. A post no
                        // longer in the adapter has its result dropped.
                        if (sourceId > 0) {
                            post = adapter.getItemWithId(sourceId);
                            if (post == null)
                                break;
                            // The pending flag is cleared whether the like succeeded or failed.
                            post.setWaitingLike(false);
                            if (result) {
                                // Success toggles the requested state; for example, not liked with
                                // 2 likes becomes liked with 3.
                                post.setLikedByMe(!post.isLikedByMe());
                                if (post.isLikedByMe())
                                    post.setLikes(post.getLikes() + 1);
                                else
                                    post.setLikes(post.getLikes() - 1);
                            } else {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.newsfeed_like_error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.newsfeed_like_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case DeleteNewsPost:
                        // The post is already hidden, so success drops it for good, while failure
                        // puts it back through restorePost and shows an error.
                        if (sourceId > 0) {
                            if (result)
                                adapter.removeItemWithId(sourceId);
                            else {
                                adapter.restorePost(sourceId);
                                Toast.makeText(getActivity(), getActivity().getString(R.string.newsfeed_delete_error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.newsfeed_delete_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case SendNewsPost:
                        // a post still being sent is kept under the placeholder id Integer.MIN_VALUE
                        if (sourceId > 0) {
                            // The positive source id is the new server id, given to the
                            // placeholder post so that later like and delete requests carry it.
                            post = adapter.getItemWithId(Integer.MIN_VALUE);
                            if (post != null)
                                post.setPostId(sourceId);
                            Log.d(TAG, "Created news post " + sourceId);
                        } else {
                            // Here the source id is 0 or less, and the unsent placeholder is
                            // removed from the list.
                            Log.d(TAG, "Failed to create news post " + sourceId);
                            adapter.removeItemWithId(Integer.MIN_VALUE);
                        }
                        break;
                }
                // Runs after every broadcast, including types not handled above, so the list
                // redraws with any state change.
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.newsfeed_stream_fragment, container, false);
        // This WebView is created only to call clearCache(true), which clears the application's
        // shared WebView cache, including disk files.
        WebView webView = new WebView(getActivity());
        webView.clearCache(true);

        streamListView = (ListView) root.findViewById(R.id.streamListView);
        LoadingInfoView loadingInfoView = (LoadingInfoView) root.findViewById(R.id.loadingInfoView);
        
        LoadingAnimationUtil loadingAnimationUtil = new LoadingAnimationUtil(loadingInfoView, streamListView);
        adapter.setEmptyAdapterListener(loadingAnimationUtil);
        // A count of one or less starts the loading view; otherwise appending is restarted for the
        // posts already held.
        if (adapter.getCount() <= 1) {
            loadingAnimationUtil.startLoading();
        } else {
            adapter.restartAppending();
        }
        streamListView.setAdapter(adapter);
        streamListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                NewsPost selectedPost = (NewsPost) parent.getItemAtPosition(position);
                // Only the author may select a post for deletion; for any other post a toast is
                // shown and nothing changes.
                if (selectedPost.getUser().getUserId() != UserContact.getCurrent(getActivity()).getUserId()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.newsfeed_delete_other_error), Toast.LENGTH_SHORT).show();
                } else {
                    selectedPost.setSelected(!selectedPost.getSelected());
                    View containerView = view.findViewById(R.id.newsfeedDeleteButton);
                    // Walks up from the pressed view through its parents until one contains the
                    // delete button.
                    while (containerView == null) {
                        view = (View) view.getParent();
                        containerView = view.findViewById(R.id.newsfeedDeleteButton);
                    }
                    containerView.setVisibility(selectedPost.getSelected() ? View.VISIBLE : View.GONE);
                }

                // Returning true consumes the long press, so no normal item click follows.
                return true;
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BackgroundOperationService.ACTION_OPERATION_COMPLETE);
        getActivity().registerReceiver(operationResultReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (operationResultReceiver != null)
                getActivity().unregisterReceiver(operationResultReceiver);
        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        }
    }

    public void refreshNewsPost(int postId){
        adapter.refreshPostWithId(postId);
    }
    public void addNewsPost(NewsPost newsPost) {
        // New posts go to index 0, the top of the stream.
        adapter.add(newsPost, 0);
        adapter.notifyDataSetChanged();
    }

    private void likeNewsPost(int selectedItemPosition) {
        NewsPost selectedNewsPost = (NewsPost) adapter.getItem(selectedItemPosition);
        // Marks the row as pending until the like broadcast clears the flag. It sends the post id
        // and the opposite of the current liked state.
        selectedNewsPost.setWaitingLike(true);
        Intent operationIntent = BackgroundOperationService.createIntent(getActivity().getApplicationContext(),
                BackgroundOperationType.LikeNewsPost, null);
        operationIntent.putExtra(BackgroundOperationService.EXTRA_OPERATION_DATA, selectedNewsPost.getPostId());
        operationIntent.putExtra(NewsPost.EXTRA_LIKE, !selectedNewsPost.isLikedByMe());
        getActivity().startService(operationIntent);
    }

    private void deleteNewsPost(int selectedItemPosition) {
        // The post is read before removal, because afterwards the position refers to a different
        // item.
        NewsPost selectedNewsPost = (NewsPost) adapter.getItem(selectedItemPosition);
        // The row leaves the list before the server answers; a failed DeleteNewsPost broadcast
        // brings it back through restorePost.
        adapter.removeItemAt(selectedItemPosition, true);
        adapter.notifyDataSetChanged();
        Intent operationIntent = BackgroundOperationService.createIntent(getActivity().getApplicationContext(),
                BackgroundOperationType.DeleteNewsPost, null);
        operationIntent.putExtra(BackgroundOperationService.EXTRA_OPERATION_DATA, selectedNewsPost.getPostId());
        getActivity().startService(operationIntent);
    }
}
