/*
 * Hosts a ScorecardFragment in a screen with a custom action bar, passing the launching intent's
 * extras on as the fragment's arguments. A back button calls onBackPressed. The right header image
 * doubles as a loading indicator that callers turn on and off through the
 * IActivityWithLoadingAnimation methods.
 */
package com.cyririo.android.profile.view;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.util.IActivityWithLoadingAnimation;

public class ProfileScorecardActivity extends NotificationActionBarActivity implements IActivityWithLoadingAnimation<String> {
    @InjectView(R.id.action_bar_title)
    TextView headerTitle;
    @InjectView(R.id.rightHeaderView)
    ImageView rightHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_scorecard);
        ButterKnife.inject(this);
        initSimpleCustomActionBar();
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            ScorecardFragment scorecard = new ScorecardFragment();
            Bundle args = getIntent().getExtras();
            scorecard.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, scorecard).commit();
        }
        initOnBackButtonClickListener();
    }

    private void initOnBackButtonClickListener() {
        findViewById(R.id.missionListBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The parameter is not used; the header image is shown and set rotating.
     */
    @Override
    public void startLoading(String param) {
        rightHeaderView.setVisibility(View.VISIBLE);
        rightHeaderView.startAnimation(AnimationUtils.loadAnimation(
                this, R.anim.rotation));
    }

    /**
     * The error is ignored. The animation is cleared before the image is hidden, so it does not
     * keep running.
     */
    @Override
    public void stopLoading(Throwable error) {
        rightHeaderView.clearAnimation();
        rightHeaderView.setVisibility(View.GONE);
    }
}
