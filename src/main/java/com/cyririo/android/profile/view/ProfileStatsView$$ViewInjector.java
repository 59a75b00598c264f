/*
 * Binds the three text views of a ProfileStatsView from its layout into the view's title,
 * description and value fields, and reset clears them again. Butter Knife calls inject with a
 * finder and a source to search. Each id must be present, or findRequiredView fails with an
 * exception that names the field.
 */
package com.cyririo.android.profile.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ProfileStatsView$$ViewInjector<T extends com.cyririo.android.profile.view.ProfileStatsView> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.profileStatsName, "field 'title'");
        target.title = finder.castView(view, R.id.profileStatsName, "field 'title'");
        view = finder.findRequiredView(source, R.id.profileStatsDescription, "field 'description'");
        target.description = finder.castView(view, R.id.profileStatsDescription, "field 'description'");
        view = finder.findRequiredView(source, R.id.profileStatsValue, "field 'value'");
        target.value = finder.castView(view, R.id.profileStatsValue, "field 'value'");
    }

    @Override public void reset(T target) {
        target.title = null;
        target.description = null;
        target.value = null;
    }
}
