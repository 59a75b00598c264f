/*
 * Shows a barcode scanner and returns the decoded text to the caller. onCreate reuses a
 * BarcodeFragment already in the container, or adds a new one, then wires the light toggle to that
 * fragment's torch. result, the scanner callback, puts the decoded text under EXTRA_SCAN_RESULT
 * and finishes with RESULT_OK.
 */
package com.cyririo.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.zxing.Result;
import com.cyririo.android.R;
import com.cyririo.android.missions.view.BarcodeFragment;
import com.cyririo.android.views.ResizableDrawableButton;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

public class ScannerActivity extends FragmentActivity implements BarCodeScannerFragment.IResultCallback {

    @InjectView(R.id.noBarCodeButton)
    ResizableDrawableButton noBarcodeButton;

    @InjectView(R.id.lightButton)
    ToggleButton lightButton;

    /**
     * The key is the fully qualified class name followed directly by "extraScanResult", with no
     * separator.
     */
    public static final String EXTRA_SCAN_RESULT = ScannerActivity.class.getName() + "extraScanResult";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.barcode_scanner);

        ButterKnife.inject(this);

        // Looking the fragment up first keeps a recreated activity from adding a second scanner
        // fragment to the same container.
        final BarcodeFragment existing = (BarcodeFragment) getSupportFragmentManager().findFragmentById(R.id.barcodeFragmentContainer);
        final BarcodeFragment fragment = existing != null ? existing : new BarcodeFragment();
        if (existing == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.barcodeFragmentContainer, fragment).commit();
        }

        // The no-barcode button is hidden and given no listener here.
        noBarcodeButton.setVisibility(View.GONE);

        lightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Flash the flash
                    fragment.setTorch(true);
                } else {
                    // The torch follows the toggle state.
                    fragment.setTorch(false);
                }
            }
        });
    }

    @Override
    public void result(Result result) {
        String resultData = result.getText();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_SCAN_RESULT, resultData);

        setResult(RESULT_OK, intent);
        finish();
    }
}
