/*
 * Binds the five view fields of ProfileInfoFragment to views found by id in the given source, and
 * clears them again in reset. Each lookup is required, so a layout that lacks any of these ids
 * makes inject fail with a message naming the field. castView converts each found view to the
 * field's declared type.
 */
package com.cyririo.android.profile.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ProfileInfoFragment$$ViewInjector<T extends com.cyririo.android.profile.view.ProfileInfoFragment> implements ButterKnife.Injector<T> {
    @Override 
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.profilePhoto, "field 'profile'");
        target.profile = finder.castView(view, R.id.profilePhoto, "field 'profile'");
        view = finder.findRequiredView(source, R.id.profileEditIcon, "field 'editIcon'");
        target.editIcon = finder.castView(view, R.id.profileEditIcon, "field 'editIcon'");
        view = finder.findRequiredView(source, R.id.profileName, "field 'name'");
        target.name = finder.castView(view, R.id.profileName, "field 'name'");
        view = finder.findRequiredView(source, R.id.profileJob, "field 'jobText'");
        target.jobText = finder.castView(view, R.id.profileJob, "field 'jobText'");
        view = finder.findRequiredView(source, R.id.profileLevel, "field 'levelText'");
        target.levelText = finder.castView(view, R.id.profileLevel, "field 'levelText'");
    }

    @Override 
    public void reset(T target) {
        // Reached through ButterKnife.reset, so the fragment stops holding references to its
        // views.
        target.profile = null;
        target.editIcon = null;
        target.name = null;
        target.jobText = null;
        target.levelText = null;
    }
}
