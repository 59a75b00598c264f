package com.cyririo.android.channels.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.cyririo.android.R;
import com.cyririo.android.channels.controller.ChannelPostAdapter;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.model.MatterMostUser;
import com.cyririo.android.channels.model.Post;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat of one channel: its posts, oldest at the top, loaded page by page from the chat server
 * as the user scrolls up; a box to send a post; the channel marked as viewed when it is shown and
 * when a post arrives. The unread posts of the channel are preceded by a "new" header.
 */
public class ChannelConversationFragment extends Fragment {
    public static final String TAG = ChannelConversationFragment.class.getName();

    private String channelId;
    private Channel channel;
    private final List<Object> displayItems = new ArrayList<>();
    private ChannelPostAdapter adapter;
    private RecyclerView postListView;
    private EditText messageEditText;

    /** The page asked for last; the chat server counts pages from 0, newest first. */
    private int page = 0;
    private boolean loading;
    private boolean allLoaded;

    /**
     * A header row in the post list. Type "new" marks where the unread posts start.
     */
    public static class HeadText {
        public static final String TYPE_NEW = "new";

        private final String text;
        private final String type;

        public HeadText(String text, String type) {
            this.text = text;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelId = getArguments().getString(Channel.CHANNEL_ID);
        channel = ChannelServer.getInstance().getChannelById(channelId);
        // A channel opened from a push may not be in the cache yet; the server is asked for the
        // signed-in chat user.
        if (channel == null && MatterMostServer.getInstance().getUser() != null) {
            ChannelServer.getInstance().getChannelByIDFromServer(channelId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_conversation, container, false);

        postListView = (RecyclerView) view.findViewById(R.id.channel_post_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(true);
        postListView.setLayoutManager(layoutManager);
        adapter = new ChannelPostAdapter(this, displayItems);
        postListView.setAdapter(adapter);

        messageEditText = (EditText) view.findViewById(R.id.channel_post_edit);
        view.findViewById(R.id.channel_post_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPost();
            }
        });

        // Posts kept by the activity from an earlier visit show until the server answers.
        List<Post> cachedPosts = ((ChannelConversationActivity) getActivity()).getCurrentChannelPost(channelId);
        if (cachedPosts != null) {
            showPosts(cachedPosts);
        }

        setDisplay(null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        loadPosts(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sets up the activity's action bar for this channel: the given title, or the channel's name
     * when it is null, the back button, and the details button that opens the member list.
     */
    public void setDisplay(String title) {
        if (title == null) {
            title = channel != null ? channel.getDisplayName() : "";
        }
        TextView titleTextView = (TextView) getActivity().findViewById(R.id.action_bar_title);
        titleTextView.setText(title);

        View homeView = getActivity().findViewById(R.id.action_home_image);
        homeView.setVisibility(View.VISIBLE);
        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        getActivity().findViewById(R.id.action_bar_title_next).setVisibility(View.GONE);

        View detailsView = getActivity().findViewById(R.id.action_bar_details_image);
        detailsView.setVisibility(View.VISIBLE);
        detailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfoFragment();
            }
        });

        getActivity().findViewById(R.id.custom_action_bar).setVisibility(View.VISIBLE);
    }

    /**
     * Asks for the next page of older posts, unless one is on its way or the oldest was reached.
     */
    public void loadPreviousPostFromServer() {
        if (!loading && !allLoaded) {
            loadPosts(page + 1);
        }
    }

    private void loadPosts(int pageToLoad) {
        MatterMostUser user = MatterMostServer.getInstance().getUser();
        if (user == null) {
            return;
        }
        loading = true;
        page = pageToLoad;
        MatterMostServer.getInstance().getPostsForChannel(user.getTeamId(), channelId, String.valueOf(pageToLoad),
                String.valueOf(ChannelStringUtil.POST_MESSAGES_FETCH_LIMIT));
    }

    private void sendPost() {
        String message = messageEditText.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        JsonObject postJson = new JsonObject();
        postJson.addProperty("channel_id", channelId);
        postJson.addProperty("message", message);
        MatterMostServer.getInstance().createPostForChannel(postJson);
        messageEditText.setText("");
    }

    private void markChannelAsViewed() {
        MatterMostUser user = MatterMostServer.getInstance().getUser();
        if (user != null) {
            MatterMostServer.getInstance().notifyChannelAsViewed(user.getId(), channelId);
        }
    }

    private void openInfoFragment() {
        if (channel == null) {
            return;
        }
        getActivity().getSupportFragmentManager().beginTransaction()
                .hide(getActivity().getSupportFragmentManager().findFragmentByTag(TAG))
                .commit();

        Bundle bundle = new Bundle();
        bundle.putString(Channel.CHANNEL_ID, channelId);
        DirectMessageInfoFragment fragment = new DirectMessageInfoFragment();
        fragment.setArguments(bundle);

        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .add(R.id.channel_fragment_container, fragment, DirectMessageInfoFragment.TAG)
                .addToBackStack(TAG)
                .commit();
    }

    /**
     * Shows the newest page: the posts, oldest first, with the "new" header above the channel's
     * unread ones.
     */
    private void showPosts(List<Post> posts) {
        displayItems.clear();
        displayItems.addAll(posts);
        int unreadCount = channel != null ? channel.getUnreadCount() : 0;
        if (unreadCount > 0 && unreadCount <= posts.size()) {
            displayItems.add(posts.size() - unreadCount, new HeadText(getString(R.string.channel_new_posts), HeadText.TYPE_NEW));
        }
        adapter.notifyDataSetChanged(displayItems);
        postListView.scrollToPosition(displayItems.size() - 1);
    }

    private List<Post> getPosts() {
        List<Post> posts = new ArrayList<>();
        for (Object item : displayItems) {
            if (item instanceof Post) {
                posts.add((Post) item);
            }
        }
        return posts;
    }

    public void onEventMainThread(MatterMostServer.PostsEvent event) {
        if (!loading) {
            return;
        }
        loading = false;
        if (!event.isSuccess() || event.getPosts() == null) {
            if (page > 0) {
                page--;
            }
            return;
        }
        if (channel == null) {
            channel = ChannelServer.getInstance().getChannelById(channelId);
            if (channel != null) {
                setDisplay(null);
            }
        }
        List<Post> posts = event.getPosts();
        if (page == 0) {
            allLoaded = false;
            showPosts(posts);
            markChannelAsViewed();
        } else if (posts.isEmpty()) {
            allLoaded = true;
        } else {
            displayItems.addAll(0, posts);
            adapter.notifyItemRangeInserted(0, posts.size());
        }
        ((ChannelConversationActivity) getActivity()).setCurrentChannelPost(channelId, getPosts());
    }

    public void onEventMainThread(MatterMostServer.NewPostEvent event) {
        if (!event.isSuccess()) {
            Toast.makeText(getContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        Post post = event.getPost();
        if (post == null || !channelId.equals(post.getChannel_id())) {
            return;
        }
        Log.d(TAG, "New post in channel " + channelId);
        displayItems.add(post);
        adapter.notifyItemInserted(displayItems.size() - 1);
        postListView.scrollToPosition(displayItems.size() - 1);
        ((ChannelConversationActivity) getActivity()).setCurrentChannelPost(channelId, getPosts());
        markChannelAsViewed();
    }

    public void onEventMainThread(MatterMostServer.DeletePostEvent event) {
        if (!event.isSuccess()) {
            return;
        }
        for (int i = 0; i < displayItems.size(); i++) {
            Object item = displayItems.get(i);
            if (item instanceof Post && ((Post) item).getId().equals(event.getPostId())) {
                displayItems.remove(i);
                adapter.notifyItemRemoved(i);
                ((ChannelConversationActivity) getActivity()).setCurrentChannelPost(channelId, getPosts());
                return;
            }
        }
    }
}
