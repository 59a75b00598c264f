/*
 * Binds the edit, delete and cancel buttons of the mission options dialog to their fields by
 * resource id, and clears them again in reset.
 */
package com.cyririo.android.jobapps.view;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class EditDeleteMissionOptionsDialogue$$ViewInjector<T extends com.cyririo.android.jobapps.view.EditDeleteMissionOptionsDialogue> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a layout missing one of these ids fails during inject instead of
    // leaving a null button.
    view = finder.findRequiredView(source, R.id.edit_mission, "field 'editMission'");
    target.editMission = (Button) finder.castView(view, R.id.edit_mission, "field 'editMission'");
    view = finder.findRequiredView(source, R.id.delete_mission, "field 'deleteMission'");
    target.deleteMission = (Button) finder.castView(view, R.id.delete_mission, "field 'deleteMission'");
    view = finder.findRequiredView(source, R.id.cancelButton, "field 'cancel'");
    target.cancel = (Button) finder.castView(view, R.id.cancelButton, "field 'cancel'");
  }

  @Override public void reset(T target) {
    target.editMission = null;
    target.deleteMission = null;
    target.cancel = null;
  }
}
