/*
 * Binds the login screen's five widgets into a LoginActivity and clears them again: inject looks
 * up each view by resource id in the source and casts it to the field's widget type, and reset
 * nulls the same fields.
 */
package com.cyririo.android.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
  /**
   * Each field goes through findRequiredView before castView, so a layout missing one of these ids
   * fails here instead of leaving a null field. The quoted field names appear in the finder's
   * error text, and one view local is reused for all five lookups.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.emailAddressText, "field 'emailText'");
    target.emailText = (EditText) finder.castView(view, R.id.emailAddressText, "field 'emailText'");
    view = (View) finder.findRequiredView(source, R.id.passwordText, "field 'passwordText'");
    target.passwordText = (EditText) finder.castView(view, R.id.passwordText, "field 'passwordText'");
    view = (View) finder.findRequiredView(source, R.id.loadingAnimation, "field 'loadingAnimation'");
    target.loadingAnimation = (ImageView) finder.castView(view, R.id.loadingAnimation, "field 'loadingAnimation'");
    view = (View) finder.findRequiredView(source, R.id.login_error_txt, "field 'errorTextView'");
    target.errorTextView = (TextView) finder.castView(view, R.id.login_error_txt, "field 'errorTextView'");
    view = (View) finder.findRequiredView(source, R.id.signInBtn, "field 'signButton'");
    target.signButton = (Button) finder.castView(view, R.id.signInBtn, "field 'signButton'");
  }

  /**
   * Nulls exactly the five fields inject assigns.
   */
  @Override public void reset(T target) {
    target.emailText = null;
    target.passwordText = null;
    target.loadingAnimation = null;
    target.errorTextView = null;
    target.signButton = null;
  }
}
