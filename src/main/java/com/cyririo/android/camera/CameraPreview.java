package com.cyririo.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyririo.android.errors.CyririoErrorHelper;

import java.io.IOException;

/**
 * Surface showing the camera preview. The listener hears when the preview starts, is about to
 * stop and has stopped, so the activity can set up and tear down its controls.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getName();

    public interface OnPreviewEventListener {
        void onPreviewStarted();

        void onPreviewStopping();

        void onPreviewStopped();
    }

    private final Camera camera;
    private OnPreviewEventListener listener;
    private boolean previewRunning;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setOnPreviewEventListener(OnPreviewEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewRunning = true;
            if (listener != null) {
                listener.onPreviewStarted();
            }
        } catch (IOException | RuntimeException e) {
            CyririoErrorHelper.logException(TAG, e);
        }
    }

    private void stopPreview() {
        if (!previewRunning) {
            return;
        }
        if (listener != null) {
            listener.onPreviewStopping();
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            CyririoErrorHelper.logException(TAG, e);
        }
        previewRunning = false;
        if (listener != null) {
            listener.onPreviewStopped();
        }
    }
}
