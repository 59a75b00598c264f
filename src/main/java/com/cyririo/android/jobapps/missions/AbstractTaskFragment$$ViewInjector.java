/*
 * Binds the views of an AbstractTaskFragment layout to the fragment's annotated fields through
 * ButterKnife. inject looks each view up by id in the given source and casts it into the matching
 * field. reset clears those fields so the fragment stops holding views after its layout is gone.
 */
package com.cyririo.android.jobapps.missions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AbstractTaskFragment$$ViewInjector<T extends AbstractTaskFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup passes a description naming the target field, which ButterKnife uses in the error
   * it raises when a required view is missing or cannot be cast.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.taskTimerText, "field 'timerTextView'");
    target.timerTextView = (TextView) finder.castView(view, R.id.taskTimerText, "field 'timerTextView'");
    view = finder.findRequiredView(source, R.id.completedTaskCheck, "field 'completedCheckmark'");
    target.completedCheckmark = (ImageView) finder.castView(view, R.id.completedTaskCheck, "field 'completedCheckmark'");
    view = finder.findRequiredView(source, R.id.taskResourcesIcon, "field 'taskResourcesIcon'");
    target.taskResourcesIcon = (ImageView) finder.castView(view, R.id.taskResourcesIcon, "field 'taskResourcesIcon'");
    // Looked up as optional, so layouts without this view leave the field null, and the fragment
    // checks for that before each use.
    view = finder.findOptionalView(source, R.id.pulsingBackground, null);
    target.pulsingBackground = (PulsingImage) finder.castView(view, R.id.pulsingBackground, "field 'pulsingBackground'");
    view = finder.findRequiredView(source, R.id.missionPausedWarning, "field 'warningLayout'");
    target.warningLayout = (TextView) finder.castView(view, R.id.missionPausedWarning, "field 'warningLayout'");
  }

  @Override public void reset(T target) {
    target.timerTextView = null;
    target.completedCheckmark = null;
    target.taskResourcesIcon = null;
    target.pulsingBackground = null;
    target.warningLayout = null;
  }
}
