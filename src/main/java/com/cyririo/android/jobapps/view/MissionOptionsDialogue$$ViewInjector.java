/*
 * Binds the join, create, view and cancel buttons of a MissionOptionsDialogue to the views with
 * matching ids in a given source, and sets them back to null on reset.
 */
package com.cyririo.android.jobapps.view;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class MissionOptionsDialogue$$ViewInjector<T extends MissionOptionsDialogue> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // A required lookup: if the id is not found, the injection fails and the quoted text names
        // the field in that error.
        view = finder.findRequiredView(source, R.id.joinMissionButton, "field 'join'");
        target.join = finder.castView(view, R.id.joinMissionButton, "field 'join'");
        view = finder.findRequiredView(source, R.id.createMissionButton, "field 'create'");
        target.create = finder.castView(view, R.id.createMissionButton, "field 'create'");
        view = finder.findRequiredView(source, R.id.viewMissionButton, "field 'view'");
        target.view = finder.castView(view, R.id.viewMissionButton, "field 'view'");
        view = finder.findRequiredView(source, R.id.cancelButton, "field 'cancel'");
        target.cancel = finder.castView(view, R.id.cancelButton, "field 'cancel'");
    }

    /**
     * Drops the button references so the target no longer holds views.
     */
    @Override public void reset(T target) {
        target.join = null;
        target.create = null;
        target.view = null;
        target.cancel = null;
    }
}
