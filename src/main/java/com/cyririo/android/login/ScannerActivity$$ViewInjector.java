/*
 * Binds ScannerActivity's no-barcode button and light toggle from the given source into the
 * activity's fields. ButterKnife throws if either view is missing or has another type. reset sets
 * both fields back to null.
 */
package com.cyririo.android.login;

import android.view.View;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.views.ResizableDrawableButton;

public class ScannerActivity$$ViewInjector<T extends com.cyririo.android.login.ScannerActivity> implements ButterKnife.Injector<T>
{

    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The id noBarCodeButton maps to the field noBarcodeButton despite the different
        // capitalisation.
        view = finder.findRequiredView(source, R.id.noBarCodeButton, "field 'noBarcodeButton'");
        target.noBarcodeButton = (ResizableDrawableButton) finder.castView(view, R.id.noBarCodeButton, "field 'noBarcodeButton'");
        view = finder.findRequiredView(source, R.id.lightButton, "field 'lightButton'");
        target.lightButton = (ToggleButton) finder.castView(view, R.id.lightButton, "field 'lightButton'");
    }

    @Override public void reset(T target) {
        target.noBarcodeButton = null;
        target.lightButton = null;
    }
}
