/*
 * Hosts the talk screen. onCreate sets up the custom action bar, makes the toolbar's navigation
 * button finish the activity, sets the title, and places a TalkFragment in the talk_fragment
 * container. In onStop, every online-status subscription held by UserOnlineStatus is dropped.
 */
package com.cyririo.android.talk;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.talk.fragments.TalkFragment;

public class TalkActivity extends AbstractGlobalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomActionBar();
        handleNavigationListener();

        TextView title = (TextView)findViewById(R.id.action_bar_title);
        title.setText(R.string.talk_title);
        startTalkFragment();
    }


    private void startTalkFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is tagged with its class name so it can be found later by tag.
        // commitAllowingStateLoss lets the commit go through even after state has been saved, at
        // the cost of losing it on restore.
        fragmentManager.beginTransaction()
                .replace(R.id.talk_fragment, new TalkFragment(), TalkFragment.class.getName())
                .commitAllowingStateLoss();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Doing this in onStop ends the status subscriptions whenever the screen stops being
        // visible, not only when it is destroyed.
        UserOnlineStatus.getInstance().unSubscribeForAll();
    }

    @Override
    public int getLayoutId() {
        return R.layout.talk_activity;
    }

}
