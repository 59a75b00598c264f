/*
 * Binds BarcodeActivity's two buttons from a view source by their layout ids, as required views
 * cast to each field's type, and nulls them again on reset.
 */
package com.cyririo.android.missions.view;

import android.view.View;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.views.ResizableDrawableButton;

public class BarcodeActivity$$ViewInjector<T extends BarcodeActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.noBarCodeButton, "field 'noBarcodeButton'");
    target.noBarcodeButton = finder.castView(view, R.id.noBarCodeButton, "field 'noBarcodeButton'");
      view = finder.findRequiredView(source, R.id.lightButton, "field 'lightButton'");
    target.lightButton = finder.castView(view, R.id.lightButton, "field 'lightButton'");
  }

  /**
   * After this runs both fields are null, so inject must be called again before the activity
   * touches either button.
   */
  @Override public void reset(T target) {
    target.noBarcodeButton = null;
    target.lightButton = null;
  }
}
