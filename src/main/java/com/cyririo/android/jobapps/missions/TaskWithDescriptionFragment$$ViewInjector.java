/*
 * Binds the five annotated view fields of TaskWithDescriptionFragment by resource ID, after the
 * superclass has bound its own fields, and sets them back to null in reset. findRequiredView fails
 * when an ID is missing from the source, and castView fails when the view is not the declared
 * type; each message names the field. ButterKnife.inject in the fragment's onCreateView calls this
 * binding.
 */
package com.cyririo.android.jobapps.missions;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.views.ResizableDrawableButton;

public class TaskWithDescriptionFragment$$ViewInjector<T extends com.cyririo.android.jobapps.missions.TaskWithDescriptionFragment> extends AbstractTaskFragment$$ViewInjector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The superclass binds its fields first, so inherited fields are ready before this class's own
    // fields.
    super.inject(finder, target, source);

    target.taskTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.task_title, "field 'taskTitle'"), R.id.task_title, "field 'taskTitle'");
    target.taskDescription = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.task_description, "field 'taskDescription'"), R.id.task_description, "field 'taskDescription'");
    target.taskRemainingTime = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.task_remaining_time, "field 'taskRemainingTime'"), R.id.task_remaining_time, "field 'taskRemainingTime'");
    target.completeTaskBtn = (ResizableDrawableButton) finder.castView((View) finder.findRequiredView(source, R.id.completeTask, "field 'completeTaskBtn'"), R.id.completeTask, "field 'completeTaskBtn'");
    target.bulletViewLayout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.dotIndicatorLayout, "field 'bulletViewLayout'"), R.id.dotIndicatorLayout, "field 'bulletViewLayout'");
  }

  @Override
  public void reset(T target) {
    // The superclass clears its fields first; then the fields set in inject are nulled.
    super.reset(target);

    target.taskTitle = null;
    target.taskDescription = null;
    target.taskRemainingTime = null;
    target.completeTaskBtn = null;
    target.bulletViewLayout = null;
  }
}
