/*
 * Sets the four text fields of a read-only comment row (author, author's company, date and comment
 * text) from their layout ids, failing if any view is missing. reset clears all four fields to
 * null so the holder no longer refers to the views.
 */
package com.cyririo.android.observation.controller.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AnswerCommentAdapter$UserCommentHolder$$ViewInjector<T extends AnswerCommentAdapter.UserCommentHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_comment_user, "field 'txtUser'");
    target.txtUser = (TextView) finder.castView(view, R.id.txt_comment_user, "field 'txtUser'");
    view = finder.findRequiredView(source, R.id.txt_comment_user_company, "field 'txtUserCompany'");
    target.txtUserCompany = (TextView) finder.castView(view, R.id.txt_comment_user_company, "field 'txtUserCompany'");
    view = finder.findRequiredView(source, R.id.txt_comment_when, "field 'txtDate'");
    target.txtDate = (TextView) finder.castView(view, R.id.txt_comment_when, "field 'txtDate'");
    view = finder.findRequiredView(source, R.id.txt_comment, "field 'txtComment'");
    target.txtComment = (TextView) finder.castView(view, R.id.txt_comment, "field 'txtComment'");
  }

  /**
   * Clears the same four fields that inject filled, leaving none behind.
   */
  @Override public void reset(T target) {
    target.txtUser = null;
    target.txtUserCompany = null;
    target.txtDate = null;
    target.txtComment = null;
  }
}
