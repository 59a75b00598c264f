package com.cyririo.android.channels.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.controller.ChannelAdapter;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.network.ConnectivityChangeReceiver;
import com.cyririo.android.views.LoadingInfoView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChannelActivity extends AbstractGlobalActivity {

    private static final String TAG = ChannelActivity.class.getName();
    @InjectView(R.id.list_view_channel)
    RecyclerView channelListView;

    @InjectView(R.id.view_loading)
    LoadingInfoView loadingInfoView;

    @InjectView(R.id.channel_swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    @InjectView(R.id.no_internet_connection_banner)
    protected TextView noInternetConnectionBanner;

    @InjectView(R.id.action_bar_title)
    TextView txtActionBarTitle;

    private ChannelAdapter adapter;
    private static boolean shouldNotify = true;

    @Override
    public int getLayoutId() {
        return R.layout.activity_channel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MatterMostServer.getInstance().getUser() == null){
            MatterMostServer.getInstance().login();
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (CheckNetworkConnectivity.checkNow(CyriRioApplication.getInstance().getApplicationContext())) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) channelListView.getLayoutManager();
                    if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() == 0){
                        swipeRefreshLayout.setRefreshing(true);
                        onResume();
                    }

                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        swipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefreshLayout.setRefreshing(false);
                // not consumed, so the layout still sees the pull that refreshes
                return false;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        CyriRioApplication.getInstance().setCurrentActivity(this);

        messages.setSelected(true);
        txtActionBarTitle.setText(R.string.messages_label);

        loadingInfoView.setVisibility(View.VISIBLE);
        loadingInfoView.startLoading();
        channelListView.setVisibility(View.GONE);

        shouldNotify = true;

        if (MatterMostServer.getInstance().getUser() != null){
            ChannelServer.getInstance().getUserChannelsFromServer();
        }
        displayInternetConnectionBanner(CheckNetworkConnectivity.checkNow(this));
    }

    private void setDisplay() {

        if (MatterMostServer.getInstance().getUser() == null) return;
        List<Object> items = generateAdapterDisplayList(ChannelServer.getInstance().getChannels());

        super.setMessages();

        if (shouldNotify) {
            loadingInfoView.stopLoading(LoadingInfoView.LoadingResult.Success);
            loadingInfoView.setVisibility(View.GONE);

            channelListView.setVisibility(View.VISIBLE);
            adapter = new ChannelAdapter(this, items);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL,
                    false);
            channelListView.setLayoutManager(mLayoutManager);

            channelListView.setAdapter(adapter);
        } else {
            adapter.setDisplayItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    private List<Object> generateAdapterDisplayList(List<Channel> channels) {
        List<Object> items = new ArrayList<>();
        List<Channel> unReads = new ArrayList<>();
        List<Channel> reads = new ArrayList<>();
        if (channels != null && !channels.isEmpty()) {
            for (Channel channel : channels) {
                if (channel.getUnreadCount() != 0) {
                    unReads.add(channel);
                } else {
                    reads.add(channel);
                }
            }
        }
        if (!unReads.isEmpty()) {
            HeadText head = new HeadText();
            head.setText(getString(R.string.channel_un_reads));
            head.setType(HeadText.TYPE_UN_READ);
            items.add(head);
            items.addAll(unReads);
        }

        if (!reads.isEmpty()) {
            HeadText head = new HeadText();
            head.setText(getString(R.string.channel_direct_msg));
            head.setType(HeadText.TYPE_READ);
            items.add(head);
            items.addAll(reads);
        }

        if (reads.isEmpty()) {
            HeadText head = new HeadText();
            head.setText(getString(R.string.channel_direct_msg));
            head.setType(HeadText.TYPE_READ);
            items.add(head);
            NoChannelText noChannel = new NoChannelText();
            noChannel.setText(getString(R.string.channel_no_msg));
            items.add(noChannel);
        }

        return items;
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(final MatterMostServer.MatterMostLoginEvent event) {
        if (event.isLoginSuccess()) {
            ChannelServer.getInstance().getUserChannelsFromServer();
        }
    }

    @Override
    public void onEvent(ChannelServer.ChannelsEvent channelsEvent) {
        if (channelsEvent.isSuccess()) {
            setDisplay();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onEvent(MatterMostServer.NewPostEvent newPostEvent) {
        if (newPostEvent.isSuccess() && MatterMostServer.getInstance().getUser() != null) {
            shouldNotify = false;
            ChannelServer.getInstance().getUserChannelsFromServer();
        }
    }

    public void onEvent(final ConnectivityChangeReceiver.ConnectivityChangeEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayInternetConnectionBanner(event.isConnected());
            }
        });
    }


    @Override
    public void onEvent(MatterMostServer.DeletePostEvent event) {
        if (event.isSuccess()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDeleteToSuper();
                }
            });
        }
    }

    private void setDeleteToSuper() {
        super.setMessages();
    }

    private void displayInternetConnectionBanner(boolean isConnected) {
        if (!isConnected) {
            noInternetConnectionBanner.setVisibility(View.VISIBLE);
        } else {
            noInternetConnectionBanner.animate()
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            noInternetConnectionBanner.setVisibility(View.GONE);
                        }
                    });
        }
    }

    public class HeadText {
        private String text;
        public static final String TYPE_READ = "R";
        public static final String TYPE_UN_READ = "U";

        private String type;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "HeadText{" +
                    "text='" + text + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    public class NoChannelText {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return "NoChannelText{" +
                    "text='" + text + '\'' +
                    '}';
        }
    }

}
