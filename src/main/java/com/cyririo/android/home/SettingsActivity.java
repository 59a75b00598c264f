/*
 * Hosts the app's preference screen under a custom action bar whose navigation button closes the
 * activity, and marks the more view as selected on each resume.
 */
package com.cyririo.android.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.PreferencesFragment;
import com.cyririo.android.R;

public class SettingsActivity extends AbstractGlobalActivity {

    @InjectView(R.id.action_bar_title) protected TextView actionBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomActionBar();
        handleNavigationListener();
        // Must run before the title is set, since actionBarTitle is null until it is injected.
        ButterKnife.inject(this);
        actionBarTitle.setText(R.string.action_settings);
        // replace puts a new PreferencesFragment into the container on every creation, swapping
        // out any fragment already there, including one restored from saved state.
        getFragmentManager().beginTransaction().replace(R.id.preferencesContainer, new PreferencesFragment(), PreferencesFragment.class.getName()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        more.setSelected(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

    private void handleNavigationListener()
    {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends this activity and returns to the screen that started it.
                finish();
            }
        });
    }

}
