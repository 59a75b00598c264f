/*
 * Binds the action bar title and the right header image of ProfileScorecardActivity by id. inject
 * fails if either view is missing from the source, and reset nulls both fields.
 */
package com.cyririo.android.profile.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ProfileScorecardActivity$$ViewInjector<T extends com.cyririo.android.profile.view.ProfileScorecardActivity> implements ButterKnife.Injector<T> {
    @Override 
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.action_bar_title, "field 'headerTitle'");
        target.headerTitle = finder.castView(view, R.id.action_bar_title, "field 'headerTitle'");
        view = finder.findRequiredView(source, R.id.rightHeaderView, "field 'rightHeaderView'");
        target.rightHeaderView = finder.castView(view, R.id.rightHeaderView, "field 'rightHeaderView'");
    }

    /**
     * Reverses inject; the activity must inject again before it uses these fields.
     */
    @Override 
    public void reset(T target) {
        target.headerTitle = null;
        target.rightHeaderView = null;
    }
}
