package com.cyririo.android.channels.view;

import android.os.Bundle;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.home.AbstractGlobalActivity;

/**
 * The Messages tab while the Firebase flag android/global/disableChannels is set: it only tells
 * the user that messages are not available.
 */
public class DisableChannelsActivity extends AbstractGlobalActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_disable_channels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSimpleCustomActionBar();
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.messages_label);
    }

    @Override
    protected void onResume() {
        super.onResume();
        messages.setSelected(true);
    }
}
