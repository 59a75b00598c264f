/*
 * Hosts one of three channel screens, chosen by the action string in the launching intent: a
 * channel conversation, a direct-message picker, or a channel created at once for a member found
 * by email. Channel creation is asynchronous: createChannel asks the channel server, and the
 * answer returns through the EventBus as a SingleChannelEvent, which either opens the conversation
 * or shows the error on the loading view. The activity keeps its own copy of the intent, so a
 * later intent's push flag can open a conversation on the next resume. It also keeps a per-channel
 * cache of post lists that callers read and write.
 */
package com.cyririo.android.channels.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.ArraySet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.model.Post;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.network.ConnectivityChangeReceiver;
import com.cyririo.android.views.LoadingInfoView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * This activity will display:
 * If a user do a click on a conversation in the list --> Open a defined Channel
 * If a push is received --> Open the Channel the push pointed to
 * If a user do a click on a user in search list --> Directly create a channel with the selected user
 *
 */

public class ChannelConversationActivity extends NotificationActionBarActivity{

    @InjectView(R.id.fragment_loading) LoadingInfoView fragmentLoadingInfoView;
    @InjectView(R.id.channel_fragment_container) View fragmentContainerView;
    @InjectView(R.id.no_internet_connection_banner) protected TextView noInternetConnectionBanner;
    private String action;
    /**
     * Working copy of the launch intent; onNewIntent swaps in a copy of a newer intent's extras,
     * and the push flag is removed from it once acted on.
     */
    private Intent activityIntent;
    /**
     * Post lists keyed by channel id, created on the first set and null until then.
     */
    private HashMap<String, List<Post>> currentChannelPost;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_conversation);
        // Fills the three @InjectView fields through the generated injector; every view use below
        // depends on this running after setContentView.
        ButterKnife.inject(this);

        activityIntent = getIntent();
        action = activityIntent.getStringExtra(ChannelStringUtil.ACTION_KEY);
        // The intent must carry an action extra; a value other than these three cases opens
        // nothing.
        switch (action) {
            case ChannelStringUtil.ACTION_OPEN_CHANNEL:
                String channelId = activityIntent.getStringExtra(Channel.CHANNEL_ID);
                openChannelConversationFragment(channelId);
                // Opened here, so the first resume doesn't open it again.
                activityIntent.removeExtra(ChannelStringUtil.ACTION_FROM_PUSH);
                break;
            case ChannelStringUtil.ACTION_CREATE_DIRECT:
                fragmentContainerView.setVisibility(View.VISIBLE);
                CreateDirectMessageFragment fragment = new CreateDirectMessageFragment();
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.slide_down)
                        .replace(R.id.channel_fragment_container, fragment, CreateDirectMessageFragment.TAG)
                        .commit();
                fragmentLoadingInfoView.stopLoading(true);
                break;
            case ChannelStringUtil.OPEN_CREATE_CHANNEL_FROM_PROFILE:
                fragmentContainerView.setVisibility(View.VISIBLE);
                String email = activityIntent.getStringExtra(ChannelStringUtil.EMAIL);
                // Looks the member up in the local database by email; a found member's id becomes
                // the only member of a new channel, whose result comes back through onEvent, while
                // an unknown email ends the activity with a toast.
                ChannelMember channelMember = ChannelServer.getInstance().getChannelMemberByEmailAddressFromDB(email);
                Set<String> listUser = new ArraySet<>();
                if (channelMember != null) {
                    listUser.add(channelMember.getMattermostId());
                    //Create directly a channel
                    createChannel(listUser);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.cannot_access_channels, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CyriRioApplication.getInstance().setCurrentActivity(this);

        //Cancel all notifications displayed in the notification bar
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

        // Loading restarts on resume only while no fragment is shown, and stops when a conversation
        // fragment is opened.
        if (fragmentContainerView.getVisibility() != View.VISIBLE) {
            fragmentLoadingInfoView.startLoading();
        }

        // EventBus refuses a second registration of the same subscriber, so this check keeps
        // repeated resumes from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Starts the banner from the connectivity at this moment; later changes arrive through the
        // connectivity onEvent.
        displayInternetConnectionBanner(CheckNetworkConnectivity.checkNow(this));

        action = activityIntent.getStringExtra(ChannelStringUtil.ACTION_KEY);
        if (action.equals(ChannelStringUtil.ACTION_OPEN_CHANNEL)) {
            String channelId = activityIntent.getStringExtra(Channel.CHANNEL_ID);
            // Example: a push arrives while this activity runs, so onNewIntent copies its extras
            // with the flag set; the resume that follows finds the flag, clears it and opens that
            // channel, while a plain resume finds no flag and keeps the current fragment.
            if (activityIntent.getBooleanExtra(ChannelStringUtil.ACTION_FROM_PUSH, false)) {
                activityIntent.removeExtra(ChannelStringUtil.ACTION_FROM_PUSH);
                openChannelConversationFragment(channelId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Un-hides the top fragment so it is not left hidden when the activity comes back.
        if ( getTopFragment() != null ) {
            getSupportFragmentManager().beginTransaction().show( getTopFragment() ).commit();
        }
    }

    /**
     * Returns top fragment on the activities fragment stack.
     * @return Fragment
     */
    public Fragment getTopFragment() {
        // Walks from the end because the support fragment list can hold null slots; if every slot
        // is null, the loop ends holding the first slot's null, so the result is null.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if ( fragments.isEmpty() ) {
            return null;
        }
        Fragment fragment = null;
        for ( int i = fragments.size()-1; i >= 0; i-- ) {
            fragment = fragments.get( i );
            if ( fragment != null ) {
                return fragment;
            }
        }
        return fragment;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void createChannel(Set<String> listUser) {
        // Shows only the loading view while the server works; the container stays hidden until a
        // SingleChannelEvent opens a conversation.
        fragmentLoadingInfoView.startLoading();
        fragmentLoadingInfoView.setVisibility(View.VISIBLE);
        fragmentContainerView.setVisibility(View.GONE);
        List<String> listUserList = new ArrayList<>();
        // The server call takes a list, so the set is copied; the set has already dropped
        // duplicate ids.
        listUserList.addAll(listUser);
        ChannelServer.getInstance().createChannel(listUserList);
    }

    public void openChannelConversationFragment(String channelId) {

        Bundle bundle = new Bundle();
        bundle.putString(Channel.CHANNEL_ID, channelId);

        fragmentContainerView.setVisibility(View.VISIBLE);

        ChannelConversationFragment fragment = new ChannelConversationFragment();
        fragment.setArguments(bundle);
        // An existing direct-message picker is hidden in its own transaction before the replace
        // below.
        if (getSupportFragmentManager().findFragmentByTag(CreateDirectMessageFragment.TAG) != null) {
            getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentByTag(CreateDirectMessageFragment.TAG)).commit();
        }
        // Each call adds a back stack entry under the conversation tag; because onBackPressed
        // finishes the activity, the back button never pops these entries.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.channel_fragment_container, fragment, ChannelConversationFragment.TAG)
                .addToBackStack(ChannelConversationFragment.TAG)
                .commit();

        // Loading ends as soon as the transaction is committed, not once the fragment has loaded
        // anything.
        fragmentLoadingInfoView.stopLoading(true);
        fragmentLoadingInfoView.setVisibility(View.GONE);

    }

    /**
     * Event raised from channelServer after a request to find or create a channel
     * @param event
     */
    public void onEvent(final ChannelServer.SingleChannelEvent event) {
        // On failure, the loading view becomes an error display with the server's text, and the
        // fragment container is hidden.
        if (event.isSuccess()) {
            openChannelConversationFragment(event.getChannel().getChannelId());
        } else {
            fragmentLoadingInfoView.setErrorText(event.getErrorText());
            fragmentLoadingInfoView.stopLoading(LoadingInfoView.LoadingResult.Error);
            fragmentLoadingInfoView.setVisibility(View.VISIBLE);
            fragmentContainerView.setVisibility(View.GONE);
        }
    }


    /**
     * Listen to the event raised when the Connectivity Manager detects a connectivity change
     * @param connectivityChangeEvent
     */
    public void onEvent(final ConnectivityChangeReceiver.ConnectivityChangeEvent connectivityChangeEvent) {
        // onEvent runs on the posting thread, which need not be the main thread, so the banner
        // update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayInternetConnectionBanner(connectivityChangeEvent.isConnected());
            }
        });
    }

    private void displayInternetConnectionBanner(final boolean isConnected) {
        if(!isConnected){
            noInternetConnectionBanner.setVisibility(View.VISIBLE);
        }
        else {
            // When back online, the banner animates to translationY 0 and is hidden only once that
            // animation ends.
            noInternetConnectionBanner.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    noInternetConnectionBanner.setVisibility(View.GONE);
                }
            });
        }
    }

    public List<Post> getCurrentChannelPost(final String channelId) {
        // Returns null both before any list is stored and for a channel id that was never stored.
        if (currentChannelPost == null) {
            return null;
        }
        return currentChannelPost.get(channelId);
    }

    public void setCurrentChannelPost(final String channelId, final List<Post> postList) {
        if (currentChannelPost == null) {
            currentChannelPost = new HashMap<>();
        }
        currentChannelPost.put(channelId, postList);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the working intent with one holding only the new intent's extras; getIntent
        // still returns the launch intent, while onResume reads these extras.
        activityIntent = new Intent();
        activityIntent.putExtras(intent.getExtras());
    }

    @Override
    public void onBackPressed() {
        // Finishes outright instead of popping conversation entries from the back stack.
        finish();
    }

}
