/*
 * Binds the six views of the signature screen onto a SignatureActivity and wires three of its
 * buttons to its handler methods. It has no parent injector, so it handles only these fields. Each
 * lookup is required and fails with the quoted description if the id is absent. reset nulls the
 * fields but leaves the click listeners on the views.
 */
package com.cyririo.android.bulletins;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyririo.android.R;
import com.cyririo.android.views.SignatureView;

public class SignatureActivity$$ViewInjector<T extends SignatureActivity> implements ButterKnife.Injector<T> {
  /**
   * target is final so the anonymous click listeners can capture it.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.signatureView, "field 'signatureView'");
    target.signatureView = finder.castView(view, R.id.signatureView, "field 'signatureView'");
    // The description names both the field and the handler method, so a missing id reports that
    // both depend on this view.
    view = finder.findRequiredView(source, R.id.signatureClearButton, "field 'clearButton' and method 'clearSignature'");
    target.clearButton = finder.castView(view, R.id.signatureClearButton, "field 'clearButton'");
    // ButterKnife's debouncing listener drops a second click that arrives right after the first,
    // so a double tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clearSignature();
      }
    });
    view = finder.findRequiredView(source, R.id.userNameText, "field 'userNameText'");
    target.userNameText = finder.castView(view, R.id.userNameText, "field 'userNameText'");
    view = finder.findRequiredView(source, R.id.cancelButton, "field 'cancelButton' and method 'onCancel'");
    target.cancelButton = finder.castView(view, R.id.cancelButton, "field 'cancelButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancel();
      }
    });
    view = finder.findRequiredView(source, R.id.continueButton, "field 'continueButton' and method 'onContinue'");
    target.continueButton = finder.castView(view, R.id.continueButton, "field 'continueButton'");
    // Continue is debounced as well, so a double tap writes the signature file and finishes the
    // screen only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onContinue();
      }
    });
    view = finder.findRequiredView(source, R.id.agreementText, "field 'agreementText'");
    target.agreementText = finder.castView(view, R.id.agreementText, "field 'agreementText'");
  }

  /**
   * Only the field references are cleared; the listeners set in inject stay on the views.
   */
  @Override public void reset(T target) {
    target.signatureView = null;
    target.clearButton = null;
    target.userNameText = null;
    target.cancelButton = null;
    target.continueButton = null;
    target.agreementText = null;
  }
}
