/*
 * Binds the ten views of a RecoveryFragment to its package-private fields, and clears them again.
 * inject finds each view by its id in the source, casts it to the field's widget type and assigns
 * it. reset sets the same ten fields to null, so the fragment stops referring to the views of a
 * discarded layout.
 */
package com.cyririo.android.jobapps.missions.lead.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

/** Generated code from Butter Knife. Do not modify! */
public class RecoveryFragment$$ViewInjector<T extends com.cyririo.android.jobapps.missions.lead.view.RecoveryFragment> implements ButterKnife.Injector<T> {
  /**
   * Runs once per inflated layout, through ButterKnife.inject in the fragment's onCreateView.
   * findRequiredView fails with the quoted field description if the layout lacks that id. castView
   * fails with the same description if the view is not the expected widget type. The layout ids
   * and the fields must therefore stay in step.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recoveryItemCategory, "field 'itemCategory'");
    target.itemCategory = (TextView) finder.castView(view, R.id.recoveryItemCategory, "field 'itemCategory'");
    view = finder.findRequiredView(source, R.id.recoveryItemPhoto, "field 'itemPhoto'");
    target.itemPhoto = (ImageView) finder.castView(view, R.id.recoveryItemPhoto, "field 'itemPhoto'");
    view = finder.findRequiredView(source, R.id.recoveryItemDescription, "field 'itemDescription'");
    target.itemDescription = (TextView) finder.castView(view, R.id.recoveryItemDescription, "field 'itemDescription'");
    view = finder.findRequiredView(source, R.id.recoveryItemType, "field 'itemType'");
    target.itemType = (TextView) finder.castView(view, R.id.recoveryItemType, "field 'itemType'");
    view = finder.findRequiredView(source, R.id.recoveryItemRow, "field 'itemRow'");
    target.itemRow = (TextView) finder.castView(view, R.id.recoveryItemRow, "field 'itemRow'");
    view = finder.findRequiredView(source, R.id.recoveryItemSeat, "field 'itemSeat'");
    target.itemSeat = (TextView) finder.castView(view, R.id.recoveryItemSeat, "field 'itemSeat'");
    view = finder.findRequiredView(source, R.id.recoveryAgentName, "field 'agentName'");
    target.agentName = (TextView) finder.castView(view, R.id.recoveryAgentName, "field 'agentName'");
    view = finder.findRequiredView(source, R.id.recoveryRecoverButton, "field 'recoverButton'");
    target.recoverButton = (Button) finder.castView(view, R.id.recoveryRecoverButton, "field 'recoverButton'");
    view = finder.findRequiredView(source, R.id.recoveryEditButton, "field 'editButton'");
    target.editButton = (Button) finder.castView(view, R.id.recoveryEditButton, "field 'editButton'");
    view = finder.findRequiredView(source, R.id.recoveryDeleteButton, "field 'deleteButton'");
    target.deleteButton = (Button) finder.castView(view, R.id.recoveryDeleteButton, "field 'deleteButton'");
  }

  /**
   * Must clear every field that inject sets, or a field left out here keeps its old view alive.
   */
  @Override public void reset(T target) {
    target.itemCategory = null;
    target.itemPhoto = null;
    target.itemDescription = null;
    target.itemType = null;
    target.itemRow = null;
    target.itemSeat = null;
    target.agentName = null;
    target.recoverButton = null;
    target.editButton = null;
    target.deleteButton = null;
  }
}
