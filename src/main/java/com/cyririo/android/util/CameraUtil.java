package com.cyririo.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.cyririo.android.camera.CyririoCameraActivity;

import java.io.File;

/**
 * Starts the app's camera screen (CyririoCameraActivity) for a photo saved under the app's cache
 * directory. The result comes back with request code 42, the photo's Uri in its
 * MediaStore.EXTRA_OUTPUT extra.
 */
public class CameraUtil {

    public static final int REQUEST_CODE_PHOTO = 42;

    /** Where startPhotoSequence without a path saves the photo. */
    private static final String TEMP_PHOTO_PATH = "tempPhoto.jpg";

    public void startPhotoSequence(Activity activity) {
        startPhotoSequence(activity, TEMP_PHOTO_PATH);
    }

    /**
     * @param path relative to the app's cache directory, e.g. "tempOutcomes/x.jpg"
     */
    public void startPhotoSequence(Activity activity, String path) {
        activity.startActivityForResult(createIntent(activity, path), REQUEST_CODE_PHOTO);
    }

    /** The result goes to the fragment's onActivityResult. */
    public void startPhotoSequence(Fragment fragment, String path) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), path), REQUEST_CODE_PHOTO);
    }

    /** The photo startPhotoSequence without a path took. */
    public File getTempFile(Context context) {
        return new File(BitmapCache.getAppCacheDirectory(context), TEMP_PHOTO_PATH);
    }

    private Intent createIntent(Context context, String path) {
        File photo = new File(BitmapCache.getAppCacheDirectory(context), path);
        photo.getParentFile().mkdirs();
        Intent intent = new Intent(context, CyririoCameraActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        return intent;
    }
}
