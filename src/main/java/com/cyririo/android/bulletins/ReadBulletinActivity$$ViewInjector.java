/*
 * Binds ReadBulletinActivity's annotated view fields and click handlers. inject looks up each
 * required view id in the given source, casts it to the field's type and assigns it, and reset
 * clears the same fields back to null. The signature button and the attachment scroll button also
 * get click listeners that call signatureButtonClicked and scrollToAttachments on the target.
 * inject must run after the layout holding these ids has been set, because every lookup is
 * required rather than optional.
 */
package com.cyririo.android.bulletins;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyririo.android.R;

public class ReadBulletinActivity$$ViewInjector<T extends ReadBulletinActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and ends up in Butter Knife's error message when the
    // id is absent or the view cannot be cast to the field's type.
    target.screenTitle = finder.castView((View) finder.findRequiredView(source, R.id.action_bar_title, "field 'screenTitle'"), R.id.action_bar_title, "field 'screenTitle'");
    target.userPhoto = finder.castView((View) finder.findRequiredView(source, R.id.userPhoto, "field 'userPhoto'"), R.id.userPhoto, "field 'userPhoto'");
    target.bulletinSender = finder.castView((View) finder.findRequiredView(source, R.id.bulletinSender, "field 'bulletinSender'"), R.id.bulletinSender, "field 'bulletinSender'");
    target.bulletinTitle = finder.castView((View) finder.findRequiredView(source, R.id.bulletinTitle, "field 'bulletinTitle'"), R.id.bulletinTitle, "field 'bulletinTitle'");
    target.bulletinDate = finder.castView((View) finder.findRequiredView(source, R.id.bulletinDate, "field 'bulletinDate'"), R.id.bulletinDate, "field 'bulletinDate'");
    target.bulletinContent = finder.castView((View) finder.findRequiredView(source, R.id.bulletinContent, "field 'bulletinContent'"), R.id.bulletinContent, "field 'bulletinContent'");
    target.bulletinText = finder.castView((View) finder.findRequiredView(source, R.id.bulletinText, "field 'bulletinText'"), R.id.bulletinText, "field 'bulletinText'");
    target.attachmentSeparator = finder.castView((View) finder.findRequiredView(source, R.id.attachmentSeparator, "field 'attachmentSeparator'"), R.id.attachmentSeparator, "field 'attachmentSeparator'");
    // For a view bound to both a field and a click method, the view is fetched once and reused for
    // the cast and for the listener, and the description names both bindings.
    view = finder.findRequiredView(source, R.id.bulletinSignatureButton, "field 'signatureButton' and method 'signatureButtonClicked'");
    target.signatureButton = finder.castView(view, R.id.bulletinSignatureButton, "field 'signatureButton'");
    // DebouncingOnClickListener drops further clicks until its re-enable task runs on the main
    // thread, so a fast double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View view) {
        target.signatureButtonClicked();
      }
    });
    target.downloadAuditReportBtn = finder.castView((View) finder.findRequiredView(source, R.id.downloadAuditReport, "field 'downloadAuditReportBtn'"), R.id.downloadAuditReport, "field 'downloadAuditReportBtn'");
    view = finder.findRequiredView(source, R.id.attachmentScrollButton, "field 'attachmentScrollButton' and method 'scrollToAttachments'");
    target.attachmentScrollButton = finder.castView(view, R.id.attachmentScrollButton, "field 'attachmentScrollButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View view) {
        target.scrollToAttachments();
      }
    });
    target.scrollView = finder.castView((View) finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'"), R.id.scrollView, "field 'scrollView'");
    // signatureLayout is declared as a plain View, so the found view is assigned without a cast.
    target.signatureLayout = finder.findRequiredView(source, R.id.signatureLayout, "field 'signatureLayout'");
    target.shadow = finder.castView((View) finder.findRequiredView(source, R.id.shadowDown, "field 'shadow'"), R.id.shadowDown, "field 'shadow'");
  }

  /**
   * Nulls each field that inject assigned, so the target no longer holds the views; the click
   * listeners set on the views are not removed here.
   */
  @Override public void reset(T target) {
    target.screenTitle = null;
    target.userPhoto = null;
    target.bulletinSender = null;
    target.bulletinTitle = null;
    target.bulletinDate = null;
    target.bulletinContent = null;
    target.bulletinText = null;
    target.attachmentSeparator = null;
    target.signatureButton = null;
    target.downloadAuditReportBtn = null;
    target.attachmentScrollButton = null;
    target.scrollView = null;
    target.signatureLayout = null;
    target.shadow = null;
  }
}
