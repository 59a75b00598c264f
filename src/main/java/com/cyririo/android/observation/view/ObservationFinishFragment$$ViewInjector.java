/*
 * Binds the finish fragment's layout views to its fields, and unbinds them again. inject looks up
 * each view by resource id in the given source and casts it to the field's type where that type is
 * narrower than View. reset sets each of the same thirteen fields back to null, so the fragment no
 * longer holds references to those views.
 */
package com.cyririo.android.observation.view;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ObservationFinishFragment$$ViewInjector<T extends com.cyririo.android.observation.view.ObservationFinishFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup is required, and the description string naming the target field is passed along so
   * that a failed lookup or cast can name that field. viewStart, viewEnd, listViewWrapper and
   * dateView are kept as plain View with no cast.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.view_start, "field 'viewStart'");
    target.viewStart = view;
    view = finder.findRequiredView(source, R.id.view_end, "field 'viewEnd'");
    target.viewEnd = view;
    view = finder.findRequiredView(source, R.id.edit_obv_start, "field 'startDateTxt'");
    target.startDateTxt = finder.castView(view, R.id.edit_obv_start, "field 'startDateTxt'");
    view = finder.findRequiredView(source, R.id.edit_obv_end, "field 'endDateTxt'");
    target.endDateTxt = finder.castView(view, R.id.edit_obv_end, "field 'endDateTxt'");
    view = finder.findRequiredView(source, R.id.img_obv_start_date, "field 'startImg'");
    target.startImg = finder.castView(view, R.id.img_obv_start_date, "field 'startImg'");
    view = finder.findRequiredView(source, R.id.img_obv_end_date, "field 'endImg'");
    target.endImg = finder.castView(view, R.id.img_obv_end_date, "field 'endImg'");
    view = finder.findRequiredView(source, R.id.btn_obv_submit, "field 'submitButton'");
    target.submitButton = finder.castView(view, R.id.btn_obv_submit, "field 'submitButton'");
    view = finder.findRequiredView(source, R.id.obvMissionCommentList, "field 'commentListView'");
    target.commentListView = finder.castView(view, R.id.obvMissionCommentList, "field 'commentListView'");
    view = finder.findRequiredView(source, R.id.emailListEditBox, "field 'shareEditText'");
    target.shareEditText = finder.castView(view, R.id.emailListEditBox, "field 'shareEditText'");
    view = finder.findRequiredView(source, R.id.recipientListWrapper, "field 'listViewWrapper'");
    target.listViewWrapper = view;
    view = finder.findRequiredView(source, R.id.emailListView, "field 'emailListView'");
    target.emailListView = finder.castView(view, R.id.emailListView, "field 'emailListView'");
    view = finder.findRequiredView(source, R.id.loadingInfoView, "field 'loadingInfoView'");
    target.loadingInfoView = finder.castView(view, R.id.loadingInfoView, "field 'loadingInfoView'");
    view = finder.findRequiredView(source, R.id.dateHolderView, "field 'dateView'");
    target.dateView = view;
  }

  /**
   * Undoes inject field by field, in the same order. It clears only the fragment's references and
   * does not change the views themselves.
   */
  @Override public void reset(T target) {
    target.viewStart = null;
    target.viewEnd = null;
    target.startDateTxt = null;
    target.endDateTxt = null;
    target.startImg = null;
    target.endImg = null;
    target.submitButton = null;
    target.commentListView = null;
    target.shareEditText = null;
    target.listViewWrapper = null;
    target.emailListView = null;
    target.loadingInfoView = null;
    target.dateView = null;
  }
}
