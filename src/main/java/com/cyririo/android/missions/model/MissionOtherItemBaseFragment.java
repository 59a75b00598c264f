package com.cyririo.android.missions.model;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.cyririo.android.util.PermissionUtil;

public class MissionOtherItemBaseFragment extends NotifiedFragment {

    /**
     * Set on every scan request, so the latest category passed in is the one reused after the
     * permission dialog.
     */
    protected int categoryId;
    public static final int SCAN_RESULT_CODE = 42;


    /**
     * Request code 2 must match the case handled in onRequestPermissionsResult.
     */
    protected void openScanBoardingActivity(View view, int itemCategoryId) {
        categoryId = itemCategoryId;
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openBarScanActivity(itemCategoryId);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)) {
                PermissionUtil.requestRationalPermissionSnackBarFragment(this,view,
                        R.string.permission_camera, new String[]{Manifest.permission.CAMERA},
                        2);
            } else {
                requestPermissions( new String[]{Manifest.permission.CAMERA},
                        2);
            }
        }

    }

    public void openBarScanActivity(int itemCategoryId) {
        Intent barcodeActivity = new Intent(getActivity().getApplicationContext(), BarcodeActivity.class);
        barcodeActivity.putExtra(BarcodeActivity.EXTRA_REQUIRED_CODE, "boardingPass");
        barcodeActivity.putExtra(BarcodeActivity.EXTRA_INT_PARAM, itemCategoryId);
        // Started from the activity, so the scan result arrives in the activity's
        // onActivityResult, not in this fragment's.
        getActivity().startActivityForResult(barcodeActivity, SCAN_RESULT_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case 2: {
                // The original argument is gone at this point, so the categoryId stored before the
                // request is used. The scanner opens even without the camera, as it offers
                // manual entry; a denial only adds a toast.
                openBarScanActivity(categoryId);
                if (!PermissionUtil.verifyPermissions(grantResults)) {
                    Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



}
