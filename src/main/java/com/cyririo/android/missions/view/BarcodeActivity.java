/*
 * Runs a scan screen that waits for one expected code, read either by the camera through the
 * hosted scanner fragment or from an NFC tag, and finishes with RESULT_OK and a ScanResult ordinal
 * in the returned intent. The expected code arrives as EXTRA_REQUIRED_CODE; the value
 * "boardingPass" switches to a mode that returns whatever barcode is scanned and relabels the
 * bottom button for manual entry. Camera results arrive through result() and tag results through
 * onNfcTag(), while the bottom button finishes with Manually or Skip. NFC listening is turned on
 * in onResume and off in onPause. The required code, the NFC-detected flag and the integer
 * parameter are carried across recreation in the saved state bundle.
 */
package com.cyririo.android.missions.view;

import android.content.Intent;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.zxing.Result;
import com.cyririo.android.NfcActivityContext;
import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.nfc.NfcUtils;
import com.cyririo.android.util.Log;
import com.cyririo.android.views.ResizableDrawableButton;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

public class BarcodeActivity extends NotificationActionBarActivity implements View.OnClickListener, BarCodeScannerFragment.IResultCallback, NfcActivityContext.NfcHandler {

    public static final String FROM_ARRIVE_ACTIVITY = "fromArrive";

    /**
     * Callers receive these as ordinal() values under EXTRA_SCAN_RESULT, so reordering or
     * inserting constants changes what existing readers decode.
     */
    public enum ScanResult {
        None,
        ValidBarcode,
        ValidNfc,
        Skip,
        Manually,
        ScanResult,
        BoardingPass
    }

    private static final String HAS_READ_NFC_DATA = "hasReadNfcData";
    private static final String TAG = BarcodeActivity.class.getName();

    /**
     * Extra keys are prefixed with the class name, so they cannot clash with plain keys such as
     * "boardingPass" in the same intent.
     */
    public static final String EXTRA_REQUIRED_CODE = TAG + "extraRequiredCode";

    public static final String EXTRA_INT_PARAM = TAG + "extraIntParam";

    public static final String EXTRA_SCAN_RESULT = TAG + "scanResult";

    public static final String SKIP_CODE = TAG + "skipCode";

    /**
     * Forwarded as MissionConstants.ITEM_CATEGORY_EXTRA only when greater than zero; 0 is the
     * default when the intent omits it.
     */
    private int extraIntParam;

    private NfcActivityContext mNfcContext;

    /**
     * Once an NFC read is detected it stays true for this activity, because onResume ORs new
     * detections into it and the saved state restores it.
     */
    private boolean dataDetected;

    @InjectView(R.id.noBarCodeButton)
    ResizableDrawableButton noBarcodeButton;
    private String mRequiredCode;
    @InjectView(R.id.lightButton)
    ToggleButton lightButton;

    private boolean isNfcEnableShown;
    private boolean isBoardingPass;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequiredCode = getIntent().getStringExtra(EXTRA_REQUIRED_CODE);
        // The intent value wins; the saved copy is only a fallback when the intent carries no
        // code.
        if (mRequiredCode == null && savedInstanceState != null){
            mRequiredCode = savedInstanceState.getString(EXTRA_REQUIRED_CODE);
        }
        if (savedInstanceState != null){
            extraIntParam = savedInstanceState.getInt(EXTRA_INT_PARAM);
        }else{
            extraIntParam = getIntent().getIntExtra(EXTRA_INT_PARAM, 0);
        }
        setContentView(R.layout.barcode_scanner);
        ButterKnife.inject(this, this);
        // After recreation the fragment manager has already restored the scanner fragment, so it
        // is reused rather than added a second time into the same container.
        BarcodeFragment restored = (BarcodeFragment) getSupportFragmentManager().findFragmentById(R.id.barcodeFragmentContainer);
        BarcodeFragment fragment = restored != null ? restored : new BarcodeFragment();
        if (restored == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.barcodeFragmentContainer, fragment).commit();
        }
        // Icon size minus padding, e.g. 48 px - 8 px gives a 40x40 left drawable.
        int drawableSize = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size) - getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
        noBarcodeButton.setDrawableLeftSize(0, new Rect(0, 0, drawableSize, drawableSize));
        noBarcodeButton.setOnClickListener(this);
        // The listener captures the fragment chosen above, so the torch follows the toggle whether
        // that fragment was new or restored.
        lightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    fragment.setTorch(true);
                }else{
                    fragment.setTorch(false);
                }
            }
        });
        mNfcContext = new NfcActivityContext();
        mNfcContext.onCreate(this, false);
        // Boarding-pass mode turns the skip button into a centred, larger "enter data manually"
        // text with its icon shrunk to 0x0; onClick tells the two modes apart by this label.
        if(mRequiredCode != null && mRequiredCode.equals("boardingPass")){
            isBoardingPass = true;
            noBarcodeButton.setText(R.string.enter_data_manually);
            noBarcodeButton.setGravity(Gravity.CENTER);
            noBarcodeButton.setTextSize(20);
            noBarcodeButton.setDrawableLeftSize(0, new Rect(0,0,0,0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_REQUIRED_CODE, mRequiredCode);
        outState.putBoolean(HAS_READ_NFC_DATA, dataDetected);
        outState.putInt(EXTRA_INT_PARAM, extraIntParam);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent with the one the NFC context returns, so the checkForData
        // call in onResume, which runs after onNewIntent, reads the new tag.
        setIntent(mNfcContext.onNewIntent(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkForData is evaluated first, so it runs on every resume even when data was already
        // detected.
        dataDetected = mNfcContext.checkForData(this, getIntent()) || dataDetected;
        if (mNfcContext.NFC_SUPPORTED && !mNfcContext.getEnabled()) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                if (nfcAdapter.isEnabled()) {
                    startNfcSequence();
                } else if(!isNfcEnableShown && !isBoardingPass) {
                    isNfcEnableShown = true;
                    NfcUtils.showEnableNFCDialog(this);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        dataDetected = savedInstanceState.getBoolean(HAS_READ_NFC_DATA);
        extraIntParam = savedInstanceState.getInt(EXTRA_INT_PARAM);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNfcContext.disableNfc();
    }

    public void startNfcSequence() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter.isEnabled()) {
            mNfcContext.enableNfc();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.noBarCodeButton){
            Log.d("Barcode ", "Manual Button Clicked ");
            // Disabling the button makes further taps before finish() have no effect.
            noBarcodeButton.setEnabled(false);
            Intent intent = new Intent();
            // The label decides the result: in boarding-pass mode it reads "enter data manually"
            // and yields Manually plus the optional category, otherwise Skip.
            if(noBarcodeButton.getText().toString().equalsIgnoreCase(getString(R.string.enter_data_manually))){
                Log.d("Barcode ", "put Extra manual");
                intent.putExtra(EXTRA_SCAN_RESULT, ScanResult.Manually.ordinal());
                if(extraIntParam > 0){
                    intent.putExtra(MissionConstants.ITEM_CATEGORY_EXTRA, extraIntParam);
                }
            }else {
                Log.d("Barcode ", "put Extra skip");
                intent.putExtra(EXTRA_SCAN_RESULT, ScanResult.Skip.ordinal());
            }

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void result(Result result) {
        String r = result.getText();
        // An exact match is checked first, so a scan whose text is itself "boardingPass" yields
        // ValidBarcode rather than BoardingPass.
        if(mRequiredCode.equals(r)) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SCAN_RESULT, ScanResult.ValidBarcode.ordinal());
            setResult(RESULT_OK, intent);
            finish();
        }
        else if(mRequiredCode.equals("boardingPass")){
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SCAN_RESULT, ScanResult.BoardingPass.ordinal());
            // In boarding-pass mode the raw scanned text is returned under the plain key
            // "boardingPass" for the caller to parse.
            intent.putExtra("boardingPass", r);
            if(extraIntParam > 0){
                intent.putExtra(MissionConstants.ITEM_CATEGORY_EXTRA, extraIntParam);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
        else{
            // On a mismatch the activity stays open, so the user can keep scanning.
            Toast.makeText(this, "Wrong code scanned", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNfcTag(String type, String data) {
        // Unlike result(), this checks for a null required code, and a mismatch only shows a
        // toast.
        if (mRequiredCode != null && mRequiredCode.equals(data)) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SCAN_RESULT, ScanResult.ValidNfc.ordinal());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, "Wrong code scanned", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUnknownNfcTag(String scheme, String host, String rawData) {
        Toast.makeText(this, String.format(getString(R.string.unknown_data_type), scheme, host, rawData), Toast.LENGTH_LONG).show();

    }
}
