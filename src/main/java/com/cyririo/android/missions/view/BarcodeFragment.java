/*
 * Scanner fragment that hands each decoded barcode on to its host activity's result callback, so
 * the host activity must implement IResultCallback.
 */
package com.cyririo.android.missions.view;

import android.os.Bundle;

import com.google.zxing.Result;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

public class BarcodeFragment extends BarCodeScannerFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is forwarded through getActivity() when it arrives, so it reaches whichever
        // activity currently hosts the fragment.
        setmCallBack(new IResultCallback() {
            @Override
            public void result(Result result) {
                ((IResultCallback) getActivity()).result(result);
            }
        });
    }
}
