package com.cyririo.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;

import com.cyririo.android.errors.CyririoErrorHelper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the JPEG the camera took to the save Uri and reports success or failure.
 */
@SuppressWarnings("deprecation")
public class PhotoHandler implements Camera.PictureCallback {

    private static final String TAG = PhotoHandler.class.getName();

    public interface OnPhotoListener {
        void onSuccess(Uri uri);

        void onFailed(Uri uri);
    }

    private final Context context;
    private Uri saveUri;
    private OnPhotoListener listener;

    public PhotoHandler(Context context) {
        this.context = context;
    }

    public void setSaveUri(Uri saveUri) {
        this.saveUri = saveUri;
    }

    public void setOnPhotoListener(OnPhotoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        boolean saved = false;
        if (data != null && saveUri != null) {
            try {
                OutputStream os = context.getContentResolver().openOutputStream(saveUri);
                try {
                    os.write(data);
                    saved = true;
                } finally {
                    os.close();
                }
            } catch (IOException | RuntimeException e) {
                CyririoErrorHelper.logException(TAG, e);
            }
        }
        if (listener != null) {
            if (saved) {
                listener.onSuccess(saveUri);
            } else {
                listener.onFailed(saveUri);
            }
        }
    }
}
