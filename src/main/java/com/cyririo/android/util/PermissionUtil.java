package com.cyririo.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.cyririo.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. Where Android says the user should be told why, the reason is
 * shown in an indefinite snackbar whose OK asks again. The request codes are the ones the callers'
 * onRequestPermissionsResult handle:
 * <ul>
 * <li>camera and storage: 1 both, 2 camera alone, 5 storage alone;</li>
 * <li>location, phone state and storage (InitialUploadActivity): 3 phone state alone, 4 location
 * alone, 5 storage alone, 0 for two or three of them.</li>
 * </ul>
 */
public class PermissionUtil {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    /** True when there is at least one result and every result is granted. */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void handleRequestCameraAndStoragePermission(Activity activity, View view, int messageId) {
        boolean camera = isGranted(activity, CAMERA);
        boolean storage = isGranted(activity, STORAGE);
        if (!camera && !storage) {
            String[] permissions = {CAMERA, STORAGE};
            if (shouldShowRationale(activity, permissions)) {
                requestRationalPermissionSnackBarActivity(activity, view, messageId, permissions, 1);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, 1);
            }
        } else if (!camera) {
            shouldRequestRationalPermissionActivity(activity, view, R.string.permission_camera, CAMERA, 2);
        } else if (!storage) {
            shouldRequestRationalPermissionActivity(activity, view, R.string.permission_storage, STORAGE, 5);
        }
    }

    public static void handleRequestCameraAndStoragePermission(Fragment fragment, View view, int messageId) {
        boolean camera = isGranted(fragment.getActivity(), CAMERA);
        boolean storage = isGranted(fragment.getActivity(), STORAGE);
        if (!camera && !storage) {
            String[] permissions = {CAMERA, STORAGE};
            if (fragment.shouldShowRequestPermissionRationale(CAMERA) || fragment.shouldShowRequestPermissionRationale(STORAGE)) {
                requestRationalPermissionSnackBarFragment(fragment, view, messageId, permissions, 1);
            } else {
                fragment.requestPermissions(permissions, 1);
            }
        } else if (!camera) {
            shouldRequestRationalPermissionFragment(fragment, view, R.string.permission_camera, CAMERA, 2);
        } else if (!storage) {
            shouldRequestRationalPermissionFragment(fragment, view, R.string.permission_storage, STORAGE, 5);
        }
    }

    /** Asks for whichever of location, phone state and storage is missing. */
    public static void handlePermissionRequestsPhoneStateLocation(Activity activity, View view, int messageId) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{LOCATION, PHONE_STATE, STORAGE}) {
            if (!isGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        int requestCode = 0;
        if (missing.size() == 1) {
            String permission = missing.get(0);
            requestCode = PHONE_STATE.equals(permission) ? 3 : LOCATION.equals(permission) ? 4 : 5;
        }
        String[] permissions = missing.toArray(new String[missing.size()]);
        if (shouldShowRationale(activity, permissions)) {
            requestRationalPermissionSnackBarActivity(activity, view, messageId, permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void shouldRequestRationalPermissionActivity(Activity activity, View view, int messageId, String permission, int requestCode) {
        String[] permissions = {permission};
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            requestRationalPermissionSnackBarActivity(activity, view, messageId, permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void shouldRequestRationalPermissionFragment(Fragment fragment, View view, int messageId, String permission, int requestCode) {
        String[] permissions = {permission};
        if (fragment.shouldShowRequestPermissionRationale(permission)) {
            requestRationalPermissionSnackBarFragment(fragment, view, messageId, permissions, requestCode);
        } else {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    public static void requestRationalPermissionSnackBarActivity(final Activity activity, View view, int messageId,
                                                                 final String[] permissions, final int requestCode) {
        Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .show();
    }

    /** The request goes through the fragment, so the result comes back to it. */
    public static void requestRationalPermissionSnackBarFragment(final Fragment fragment, View view, int messageId,
                                                                 final String[] permissions, final int requestCode) {
        Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.requestPermissions(permissions, requestCode);
                    }
                })
                .show();
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}
