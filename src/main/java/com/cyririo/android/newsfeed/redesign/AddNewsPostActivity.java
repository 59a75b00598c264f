package com.cyririo.android.newsfeed.redesign;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;

/**
 * Writes a new news post. Leaving with something written asks first whether to discard it.
 */
public class AddNewsPostActivity extends NotificationActionBarActivity {

    private AddNewsCommentFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_news_post);

        initCustomActionBar();
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.news_add_post_title);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (savedInstanceState == null) {
            fragment = AddNewsCommentFragment.getInstance(true, 0, true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.add_news_fragment, fragment, AddNewsCommentFragment.class.getName())
                    .commit();
        } else {
            fragment = (AddNewsCommentFragment) getSupportFragmentManager().findFragmentByTag(AddNewsCommentFragment.class.getName());
        }
    }

    public AddNewsCommentFragment getFragment() {
        return fragment;
    }

    @Override
    public void onBackPressed() {
        if (fragment.hasContent()) {
            fragment.showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }
}
