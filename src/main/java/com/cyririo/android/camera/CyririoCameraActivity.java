/*
 * Runs a full-screen camera capture for a caller: it opens a camera, shows a preview, takes one
 * photo on tap, then rewrites the saved image as a 600×600 JPEG and returns its Uri. onCreate
 * requires an EXTRA_OUTPUT Uri and builds the click and sensor listeners. onStart opens the camera
 * and onResume attaches a CameraPreview, whose onPreviewStarted callback sets up autofocus, flash
 * and zoom. A magnetic-field listener raises autoFocusNeeded and a Handler loop consumes it to
 * refocus. A tap focuses under a 5 s timeout, captures through PhotoHandler, and its success
 * callback crops the image and finishes with RESULT_OK.
 */
package com.cyririo.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class CyririoCameraActivity extends Activity implements CameraPreview.OnPreviewEventListener {
    /**
     * Side length in pixels of the square bitmap cropToSquare writes back to the output Uri.
     */
    private static final int CAMERA_WIDTH_HEIGHT = 600;
    /**
     * Sentinel cameraId for the single Camera.open() path on FROYO and older;
     * setCameraDisplayOrientation returns early for it. Both sentinels sit at the bottom of the
     * int range, so they cannot equal a real camera index, which is 0 or more.
     */
    private static final int FROYO_CAMERA = Integer.MIN_VALUE + 1;
    /**
     * Initial cameraId, also set when opening a camera throws on newer API levels.
     */
    private static final int NO_CAMERA = Integer.MIN_VALUE;
    /**
     * Delay in milliseconds between runs of the continuous autofocus runnable, which re-posts
     * itself with this value.
     */
    public static final int FOCUS_CHECK_INTERVAL = 2000;
    
    private static final String TAG = CyririoCameraActivity.class.getName();
    /**
     * Set only by getCameraInstance and read by setCameraDisplayOrientation to look up facing and
     * sensor orientation.
     */
    private int cameraId = NO_CAMERA;
    private Camera camera;
    private CameraPreview mPreview;
    private PhotoHandler photoHandler;
    private SensorEventListener sensorListener;
    /**
     * Raised by the sensor listener when a reading jumps; read and cleared by the focus runnable,
     * and cleared by stopContinuousAutofocus and onClick.
     */
    private boolean autoFocusNeeded = false;
    /**
     * Timeout task for the current tap's autofocus; cancelled when focus completes, before a
     * direct capture, and in releaseResources.
     */
    private TimerTask mTimerTask;
    /**
     * Set by the timeout task just before finish(); onStop then shows the error toast.
     */
    private boolean mIsAutoFocusError;

    //
    // Camera controls. 
    // --------------------------------------------------------------------------------------------
    
    // Flash modes
    private enum FlashMode {
        None, Auto, On, Off      
    }
    
    /** Maintains a set of available flash modes for the current camera; allows to switch the camera flash mode by iterating through them. */
    private class FlashModeManager {
        /**
         * EnumSet iterates in declaration order, so the modes always come out as Auto, On, Off,
         * whatever order the camera lists them in.
         */
        private EnumSet<FlashMode> flashModes = EnumSet.noneOf(FlashMode.class);
        /**
         * -1 means no mode is selected, which getSelectedFlashMode reports as FlashMode.None.
         */
        private int selectedModeIndex = -1;
        
        public EnumSet<FlashMode> getFlashModes() {
            return flashModes;
        }
        
        /**
         * Modes are only ever added, never removed, so repeated calls from onPreviewStarted keep
         * earlier modes; the EnumSet ignores duplicates and the selection resets to the first
         * mode.
         */
        public void initFlashModes(List<String> cameraFlashModes) {
            if (cameraFlashModes != null) {
                Log.d(TAG, "Flash modes: " + cameraFlashModes.toString());
                
                // Checking the presence of auto/on/off flash modes separately 
                if (cameraFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    flashModes.add(FlashMode.Auto);
                }
                if (cameraFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    flashModes.add(FlashMode.On);
                }
                if (cameraFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashModes.add(FlashMode.Off);
                }
                
                // Select the first available mode
                selectedModeIndex = flashModes.isEmpty() ? -1 : 0;
            }
            else {
                Log.d(TAG, "Null flash modes");
                // A null list means the camera has no flash mode setting, so no mode is selected
                // and the flash button is hidden.
                selectedModeIndex = -1;
            }
        }
        
        /** Returns the flash mode that is currently selected, or FlashMode.None if the camera does not support flash. */
        public FlashMode getSelectedFlashMode() {
            if (selectedModeIndex == -1) {
                return FlashMode.None;
            }
            else {
                // toArray builds a new array in enum order on each call, e.g. index 1 in {Auto,
                // Off} gives Off.
                return (FlashMode)flashModes.toArray()[selectedModeIndex];
            }
        }
        
        public void selectNextFlashMode() {
            // Wraps round, so with three modes the index runs 0, 1, 2, 0. It is only called from
            // the flash click listener after checking for more than one mode, so the size is never
            // zero here.
            selectedModeIndex = (selectedModeIndex + 1) % flashModes.size();
        }
        
        /** Returns the number of flash modes available for the current camera. */
        public int getFlashModesCount() {
            return flashModes.size();
        }
        
        /** Returns camera-specific flash mode from FlashMode enum. */
        public String getCameraFlashMode(FlashMode mode) {
            switch (mode) {
            case Auto:
                return Camera.Parameters.FLASH_MODE_AUTO;
            case On:
                return Camera.Parameters.FLASH_MODE_ON;
            case Off:
                return Camera.Parameters.FLASH_MODE_OFF;
            default:
                // None maps to null, which setCameraFlashMode treats as leaving the camera
                // parameters unchanged.
                return null;
            }
        }
        
        /** Sets the specified FlashMode for the given camera. */
        public void setCameraFlashMode(FlashMode mode, Camera camera) {
            String cameraFlashMode = getCameraFlashMode(mode);
            if (cameraFlashMode != null) {
                // Parameters are read, changed and written back as a whole, since setParameters
                // applies the full set.
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(cameraFlashMode);
                camera.setParameters(params);
            }
        }
    }
    /**
     * Created in onCreate, then filled from the camera's supported modes each time the preview
     * starts.
     */
    private FlashModeManager flashManager;
    
    // Controls listeners
    private View.OnClickListener flashClickListener;
    private View.OnClickListener zoomListener;
    private View.OnClickListener smoothZoomListener;
    
    // Control buttons
    private Button flash;
    /**
     * Each zoom button's tag holds its signed zoom step, read by the click listeners.
     */
    private Button zoomIn;
    private Button zoomOut;
    
    // Smooth zoom
    private boolean smoothZoomStopped;
    
    // Auto focus
    private Camera.AutoFocusCallback focusCallback;
    /**
     * sensor is the magnetic field sensor, or null when the device has none; in that case the
     * motion and refocus logic is skipped.
     */
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Previous reading on each axis; starting at zero, the first event almost always exceeds the
     * threshold and requests a refocus.
     */
    private float sensorX;
    private float sensorY;
    private float sensorZ;
    
    
    /**
     * Created in onPreviewStarted only when a sensor listener exists, so stopContinuousAutofocus
     * checks it for null.
     */
    private Handler cameraFocusHandler;
    private Runnable cameraFocusRunnable;
    
    /**
     * Limit on the change of any single axis between two consecutive magnetic field readings.
     */
    private static final float ACCELEROMETER_THRESHOLD = 1.5f; 
    
    /**
     * Set before a capture started from the autofocus callback, so a later focus callback does not
     * start a second capture.
     */
    private boolean takingPicture;
    
    /**
     * Rotates the camera preview and output to match the current display rotation.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
        // No camera index is known on this path, so the camera's default orientation is left as it
        // is.
        if (cameraId == FROYO_CAMERA) {
            return;
        }
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        
        int degrees = 0;
        // The display rotation constant is turned into degrees so it can be combined with the
        // sensor's mounting angle.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera, e.g. sensor 270° with display at 0°: (270 + 0) % 360 = 270, then (360
            // − 270) % 360 = 90, undoing the preview's mirroring.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        }
        else {  // back-facing
            // Back camera, e.g. sensor 90° with display at 90°: (90 − 90 + 360) % 360 = 0; adding
            // 360 keeps the value non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }
        
        Camera.Parameters p = camera.getParameters();
        // The same angle is applied to the captured JPEG via setRotation and to the on-screen
        // preview via setDisplayOrientation.
        p.setRotation(result);
        camera.setParameters(p);
        camera.setDisplayOrientation(result);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_cyririo_square);
        
        // The caller must supply the output Uri; without one the activity shows a toast and
        // finishes at once, before any other field is set up.
        Uri data = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (data == null) {
            Toast.makeText(CyririoCameraActivity.this, "Save path not set", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        photoHandler = new PhotoHandler(getApplicationContext());
        photoHandler.setSaveUri(data);
        photoHandler.setOnPhotoListener(new PhotoHandler.OnPhotoListener() {
            
            @Override
            public void onSuccess(Uri uri) {
                Intent intent = new Intent();
                try {
                    // The photo already saved at uri is rewritten in place as a square and the
                    // same Uri is returned to the caller.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cropToSquare(uri));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                catch (IOException e) {
                    // A failure while decoding or rewriting the image still finishes the activity,
                    // but with RESULT_CANCELED.
                    CyririoErrorHelper.logException(TAG, e);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
            
            @Override
            public void onFailed(Uri uri) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        // Setting up controls
        flashManager = new FlashModeManager();
        zoomIn = (Button)findViewById(R.id.cameraZoomIn);
        // The initial tags of +1 and −1 are replaced by ±maxZoom/4 in onPreviewStarted when the
        // camera supports zoom.
        zoomIn.setTag(1);
        zoomOut = (Button)findViewById(R.id.cameraZoomOut);
        zoomOut.setTag(-1);
        flash = (Button)findViewById(R.id.cameraFlash);
        smoothZoomListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The tag is the signed zoom step; the listeners differ only in whether zoom
                // animates.
                int direction = (Integer)v.getTag();
                zoom(direction, true);
            }
        };
        zoomListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int direction = (Integer)v.getTag();
                zoom(direction, false);
            }
        };
        flashClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With one mode there is nothing to cycle to, so the click is ignored.
                if (flashManager.getFlashModesCount() > 1) {
                    flashManager.selectNextFlashMode();
                    // Selection, camera parameters and icon are updated in that order so the icon
                    // shows the mode just applied.
                    flashManager.setCameraFlashMode(flashManager.getSelectedFlashMode(), camera);
                    setFlashButtonIcon(flashManager.getSelectedFlashMode());
                }
            }
        };
        
        // Setting up the sensor 
        sensorX = 0f;
        sensorY = 0f;
        sensorZ = 0f;
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // Without a magnetic field sensor, sensorListener stays null and both motion detection and
        // the continuous autofocus loop are skipped.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) {
            sensorListener = new SensorEventListener() {
                
                @Override
                public void onSensorChanged(SensorEvent event) {
                    
                    // Absolute change on each axis since the previous event.
                    float x = Math.abs(sensorX - event.values[0]);
                    float y = Math.abs(sensorY - event.values[1]);
                    float z = Math.abs(sensorZ - event.values[2]);
                    
                    // Stored before the threshold test, so each comparison is against the
                    // immediately preceding event only.
                    sensorX = event.values[0];
                    sensorY = event.values[1];
                    sensorZ = event.values[2];
                    
                    // E.g. x going from 20.0 to 22.0 is a change of 2.0, above 1.5, so the next
                    // run of the focus runnable refocuses.
                    if (x > ACCELEROMETER_THRESHOLD || y > ACCELEROMETER_THRESHOLD || z > ACCELEROMETER_THRESHOLD) {
                        Log.d(TAG, "Acceleration: " + x + ", " + y + ", " + z);
                        autoFocusNeeded = true;
                    }
                }
                
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            
            // Sampling period in microseconds
            sensorManager.registerListener(sensorListener, sensor, 1000);
        }
    }
    
    /**
     * Crops the captured photo to square.
     */
    private Uri cropToSquare(Uri imageUri) throws IOException {
        // Decodes the full-size photo that PhotoHandler saved at the output Uri.
        Bitmap source = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        
        // Rotation taken from the EXIF orientation
        ExifInterface ei = new ExifInterface(imageUri.getPath());
        int ei_orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int rotate = 0;
        // Any orientation other than 90, 180 or 270, including normal and the flipped variants,
        // leaves rotate at 0.
        switch (ei_orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotate = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotate = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotate = 270;
            break;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        
        // Portrait is judged on the stored pixel dimensions before the EXIF rotation is applied.
        boolean isPortrait = source.getWidth() < source.getHeight();
        
        // Use the preview size, if available
        int width = source.getWidth();
        int height = source.getHeight();
        // The target aspect ratio comes from the preview view; its sides are swapped for portrait
        // images so the ratio is compared in the source's orientation.
        if (mPreview != null) {
            if (isPortrait) {
                width = mPreview.getHeight();
                height = mPreview.getWidth();
            }
            else {
                width = mPreview.getWidth();
                height = mPreview.getHeight();
            }
        }
        
        // Image will be cropped and scaled to keep it in the correct aspect ratio
        Bitmap resized;
        // Cross-multiplying compares the source aspect ratio with the target one without division;
        // true when the source is relatively taller.
        if (source.getWidth() * height < source.getHeight() * width) {
            // The kept height is the average of the target-ratio height and the full height, from
            // the top-left. E.g. source 1200×1600, target 600×600: 720000 < 960000, height = (1200
            // + 1600) / 2 = 1400, giving a 1200×1400 region, rotated by the matrix.
            resized = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                    (height * source.getWidth() / width + source.getHeight()) / 2, matrix, true);
        }
        else {
            // The wider case trims width the same way, e.g. source 1600×1200, target 600×600:
            // width = (1200 + 1600) / 2 = 1400, giving a 1400×1200 region.
            resized = Bitmap.createBitmap(source, 0, 0, (width * source.getHeight() / height + source.getWidth()) / 2,
                    source.getHeight(), matrix, true);
        }
        // The region is then scaled to exactly 600×600, regardless of its aspect ratio.
        Bitmap cropped = Bitmap.createScaledBitmap(resized, CAMERA_WIDTH_HEIGHT, CAMERA_WIDTH_HEIGHT, true);
        
        OutputStream os = null;
        if (imageUri != null) {
            // Opens the same Uri for writing, so the square image overwrites the original photo.
            os = getContentResolver().openOutputStream(imageUri);
        }
        if (os != null) {
            try {
                // JPEG at quality 90.
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            finally {
                // The finally block closes the stream even when compress throws; the exception
                // still propagates to onSuccess.
                os.close();
            }
        }
        // Frees the native pixel memory of the two intermediate bitmaps, which are not used after
        // this point.
        resized.recycle();
        cropped.recycle();
        
        return imageUri;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // The camera is only released in onDestroy, so after a stop and restart the already-open
        // camera is reused.
        if (camera == null) {
            camera = getCameraInstance();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (camera != null) {
            // Orientation is applied before the preview view is created and attached.
            setCameraDisplayOrientation(this, cameraId, camera);
            
            // A new preview view is built on every resume; onStop removes it from the container
            // again.
            mPreview = new CameraPreview(this, camera);
            mPreview.setOnPreviewEventListener(this); // Adding listener for preview started/stopped events
            FrameLayout preview = (FrameLayout)findViewById(R.id.camera_preview);
            preview.addView(mPreview);
        }
        else {
            Toast.makeText(CyririoCameraActivity.this, "Camera not available or not found", Toast.LENGTH_LONG).show();
            // A null camera means getCameraInstance could not open one.
            finish();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Both the sensor and the focus loop are restarted by onPreviewStarted when the preview
        // comes back.
        stopMotionSensor();
        
        stopContinuousAutofocus();
    }
    
    @Override
    protected void onStop() {
        
        if (camera != null) {
            // Unbind preview
            mPreview.getHolder().removeCallback(mPreview);
            ((FrameLayout)findViewById(R.id.camera_preview)).removeView(mPreview);
        }
        
        // Autofocus timed out
        if (mIsAutoFocusError) {
            // The timeout task runs on the Timer thread and only sets the flag; the toast is shown
            // here on the main thread.
            Toast.makeText(CyririoCameraActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        }
        
        super.onStop();
    }
    
    /**
     * Releases the camera and cancels the autofocus timeout.
     */
    private void releaseResources() {
        if (camera != null) {
            // The preview callback is cleared and the surface callback removed before release so
            // neither fires on a released camera.
            camera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            camera.release();
        }
        
        if (mTimerTask != null) {
            // The overridden cancel also cancels the Timer, ending its thread.
            mTimerTask.cancel();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        releaseResources();
    }
    
    /**
     * Unregisters (stops) the motion sensor.
     */
    private void stopMotionSensor() {
        if (sensorListener != null) {
            Log.d(TAG, "Motion sensor stopped");
            sensorManager.unregisterListener(sensorListener);
        }
    }
    
    /**
     * Stops repeatable registration of AutoFocusCallback.
     */
    private void stopContinuousAutofocus() {
        if (cameraFocusHandler != null && cameraFocusRunnable != null) {
            // Clearing the flag stops a pending sensor trigger from causing a refocus after the
            // loop is restarted.
            autoFocusNeeded = false;
            cameraFocusHandler.removeCallbacks(cameraFocusRunnable);
            Log.d(TAG, "Auto focus stopped");
        }
    }
    
    /**
     * Zooms in or out given number of levels, with or without "animation". The requested zoom level is clamped to the range of possible levels; if it equals the
     * current level, does nothing.
     * 
     * @param zoomDiff
     *          Number of zoom levels to shift the zoom in or out.
     * @param isSmooth
     *          If zooming should be animated or not.
     */
    private void zoom(int zoomDiff, boolean isSmooth) {
        // E.g. with maxZoom 30 and a step of 7, zooming in from 28 requests 35, which is clamped
        // to 30 below.
        int zoomTo = camera.getParameters().getZoom() + zoomDiff;
        
        Camera.Parameters params = camera.getParameters();
        if (zoomTo < 0) {
            zoomTo = 0;
        }
        else if (zoomTo > params.getMaxZoom()) {
            zoomTo = params.getMaxZoom();
        }
        
        // When clamping lands on the current level, e.g. already at maximum, no zoom call is made.
        if (zoomTo != params.getZoom()) {
            if (isSmooth) {
                // Only one smooth zoom runs at a time: the flag is cleared here and set back by
                // the OnZoomChangeListener when it reports stopped.
                if (smoothZoomStopped) {
                    camera.startSmoothZoom(zoomTo);
                    smoothZoomStopped = false;
                }
                else {
                    Log.d(TAG, "Please wait for the current zoom to finish");
                }
            }
            else {
                if (zoomTo >= 0 && zoomTo <= params.getMaxZoom()) {
                    params.setZoom(zoomTo);
                    camera.setParameters(params);
                }
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (camera != null) {
            // The orientation is recomputed for the new display rotation for each configuration
            // change the activity handles itself.
            setCameraDisplayOrientation(this, cameraId, camera);
        }
        
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Opens the camera, preferring the back-facing one over the front-facing one.
     */
    public Camera getCameraInstance() {
        Camera camera = null;
        
        // On FROYO and older only the default camera can be opened, and it is marked with the
        // FROYO_CAMERA sentinel.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            try {
                camera = Camera.open();
                cameraId = FROYO_CAMERA;
            }
            catch (Exception e) {
                CyririoErrorHelper.logException("FroyoCamera", "Failed to open camera", e);
            }
            return camera;
        }
        
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int backCameraId = -1;
            int frontCameraId = -1;
            // Each matching index overwrites the last, so the highest index of each facing wins.
            for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
                Camera.getCameraInfo(index, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = index;
                }
                else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = index;
                }
            }
            
            if (backCameraId >= 0) {
                camera = Camera.open(backCameraId);
                cameraId = backCameraId;
            }
            else if (frontCameraId >= 0) {
                cameraId = frontCameraId;
                camera = Camera.open(frontCameraId);
            }
            else {
                // With neither facing found the default camera is opened and cameraId keeps its
                // previous value.
                camera = Camera.open();
            }
        }
        catch (Exception e) {
            // Any exception leaves camera null, so onResume shows a toast and finishes.
            cameraId = NO_CAMERA;
        }
        
        return camera;
    }
    
    // --------------------------------------------------------------------------------------------
    public void onClick(View v) {
        // Prevent another tap while the picture is being taken
        v.setEnabled(false);
        
        // Stop motion sensor
        stopMotionSensor();
        
        // The periodic refocus is stopped so it cannot issue autoFocus while the capture's own
        // focus runs.
        stopContinuousAutofocus();
        
        // The error callback is registered again on each tap.
        handleCameraErrors();
        
        Camera.Parameters cameraParametes = camera.getParameters();
        String focusMode = cameraParametes.getFocusMode();
        // In auto focus mode the capture waits for focus under a timeout; in any other mode it is
        // taken at once.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equalsIgnoreCase(focusMode)) {
            // The timer is started before autoFocus so the 5 s limit covers the whole focus wait.
            initTimer();
            handleAutoFocus(v);
            
        }
        else {
            Log.d(TAG, "Taking picture...");
            // Skipped when the autofocus callback has already started a capture.
            if (!takingPicture) {
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                }
                camera.takePicture(null, null, photoHandler);
            }
        }
        
        if (cameraFocusHandler != null) {
            cameraFocusHandler.removeCallbacks(cameraFocusRunnable);
            autoFocusNeeded = false;
        }
    }
    
    private void handleCameraErrors() {
        // Only logs the error code and current parameters; a failure to read parameters is logged
        // too.
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    
                    CyririoErrorHelper.logMessage(TAG, "Camera error " + error + " " + parameters.toString());
                }
                catch (RuntimeException e) {
                    CyririoErrorHelper.logException("Camera.getParameters() error", e);
                }
            }
        });
    }
    
    private void handleAutoFocus(final View v) {
        // Any focus request left from the continuous loop is cancelled before the capture's own
        // request.
        camera.cancelAutoFocus();
        Log.d(TAG, "Setting autofocus");
        camera.autoFocus(new Camera.AutoFocusCallback() {
            
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                Log.d(TAG, "Focused: " + success);
                
                // Focus finished, so the timeout and its Timer thread are cancelled before any
                // capture.
                mTimerTask.cancel();
                // Both of the first two branches capture, so a failed focus still takes the
                // picture and focus success only changes the log line.
                if (success && !takingPicture) {
                    Log.d(TAG, "Taking picture...");
                    takingPicture = true;
                    camera.takePicture(null, null, photoHandler);
                }
                else if (!takingPicture) {
                    Log.d(TAG, "Taking picture because focused=" + success + " and takingPicture=" + takingPicture);
                    takingPicture = true;
                    camera.takePicture(null, null, photoHandler);
                }
                else {
                    Log.d(TAG, "NOT taking picture because focused=" + success + " and takingPicture=" + takingPicture);
                    // A capture is already running, so the button disabled in onClick is enabled
                    // again.
                    v.setEnabled(true);
                }
            }
        });
    }
    
    /**
     * Starts a timeout that finishes the activity if autofocus does not complete in time.
     */
    private void initTimer() {
        // A new Timer, with its own thread, is created on every tap; the task's run and cancel
        // both cancel it.
        final Timer timer = new Timer();
        // Instantiate      
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // After 5 s without focus the error is flagged and the activity finishes; onStop
                // then shows the toast.
                mIsAutoFocusError = true;
                finish();
            }
            
            @Override
            public boolean cancel() {
                // Overridden so that mTimerTask.cancel() also ends the Timer thread, not just the
                // task.
                timer.cancel();
                return super.cancel();
            }
        };
        // Schedule timer task  
        // Timeout in milliseconds.
        timer.schedule(mTimerTask, 5000); 
    }
    
    @Override
    public void onPreviewStarted() {
        // Enable autofocus, if needed
        if (camera.getParameters().getFocusMode() != null
                && camera.getParameters().getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
            // This callback only logs; it is used for the initial focus and for sensor-triggered
            // refocusing.
            focusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.d(TAG, "Focused: " + success);
                }
            };
            
            List<String> focusModes = camera.getParameters().getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // One focus pass as soon as the preview starts.
                camera.autoFocus(focusCallback);
            }
            // Setup continuous autofocus
            if (sensorListener != null) {
                // The Handler is bound to the looper of the thread calling onPreviewStarted, so
                // the runnable runs on that thread.
                cameraFocusHandler = new Handler();
                cameraFocusRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Re-posts itself first, so the loop repeats every 2 s until
                        // removeCallbacks stops it.
                        cameraFocusHandler.postDelayed(this, FOCUS_CHECK_INTERVAL);
                        
                        // Refocuses at most once per interval, and only when the sensor flagged
                        // movement since the last run.
                        if (autoFocusNeeded && !isFinishing()) {
                                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    camera.cancelAutoFocus();
                                    camera.autoFocus(focusCallback);
                                }
                                autoFocusNeeded = false;
                            
                        }
                    }
                };
                
                cameraFocusHandler.postDelayed(cameraFocusRunnable, FOCUS_CHECK_INTERVAL);
            }
        }
        
        // Activate motion sensor 
        if (sensorListener != null) {
            // Registered again on every preview start because onPause and onPreviewStopped
            // unregister it.
            sensorManager.registerListener(sensorListener, sensor, 1000);
        }
        
        // Flash modes are read again for each preview start; the first supported mode in Auto, On,
        // Off order becomes selected.
        flashManager.initFlashModes(camera.getParameters().getSupportedFlashModes());
        if (flashManager.getSelectedFlashMode() != FlashMode.None) {
            // The icon shows the selected mode even on the branch that applies Auto to the camera.
            setFlashButtonIcon(flashManager.getSelectedFlashMode());
            
            // This model always gets Auto added and applied, whichever flash modes it reports.
            if ("sgh-t679".equalsIgnoreCase(Build.MODEL)) { // Specific device
                flashManager.getFlashModes().add(FlashMode.Auto);
                flashManager.setCameraFlashMode(FlashMode.Auto, camera);
            }
            else {
                // Applies the selected mode so camera and icon start out matching.
                flashManager.setCameraFlashMode(flashManager.getSelectedFlashMode(), camera);
            }
            
            // The button is active only when there are at least two modes to cycle through.
            if (flashManager.getFlashModesCount() > 1) {
                flash.setOnClickListener(flashClickListener);
            }
            else {
                flash.setVisibility(View.GONE);
            }
        }
        else {
            flash.setVisibility(View.GONE);
        }
        
        if (camera.getParameters().isSmoothZoomSupported()) {
            zoomIn.setOnClickListener(smoothZoomListener);
            zoomOut.setOnClickListener(smoothZoomListener);
            
            // Each press shifts a quarter of the range with integer division, e.g. maxZoom 30
            // gives 7; below 4 the step is 0 and zoom() does nothing.
            int zoomStep = camera.getParameters().getMaxZoom() / 4;
            zoomIn.setTag(zoomStep);
            zoomOut.setTag(0 - zoomStep);
            
            // Marked stopped so the first smooth zoom request is accepted.
            smoothZoomStopped = true;
            camera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                @Override
                public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                    // The final callback reports stopped = true, which lets zoom() start the next
                    // smooth zoom.
                    smoothZoomStopped = stopped;
                }
            });
        }
        else if (camera.getParameters().isZoomSupported()) {
            zoomIn.setOnClickListener(zoomListener);
            zoomOut.setOnClickListener(zoomListener);
            
            int zoomStep = camera.getParameters().getMaxZoom() / 4;
            zoomIn.setTag(zoomStep);
            zoomOut.setTag(0 - zoomStep);
        }
        else {
            zoomIn.setVisibility(View.GONE);
            zoomOut.setVisibility(View.GONE);
        }
        
        // Remove container in case flash, zoom in and zoom out are hidden
        if (flash.getVisibility() == View.GONE && zoomIn.getVisibility() == View.GONE && zoomOut.getVisibility() == View.GONE) {
            // The whole controls container is hidden when none of its three buttons is visible.
            findViewById(R.id.cameraControlsContainer).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onPreviewStopping() {
    }
    
    @Override
    public void onPreviewStopped() {
        // Flash clicks are ignored while no preview is running; onPreviewStarted attaches the
        // listener again.
        flash.setOnClickListener(null);
        
        // Deactivate motion sensor
        stopMotionSensor();
        
        stopContinuousAutofocus();
    }
    
    private void setFlashButtonIcon(FlashMode mode) {
        Drawable flashIcon = null;
        // Whichever icon is chosen, it is drawn in the top position by
        // setCompoundDrawablesWithIntrinsicBounds below.
        int iconLeft = R.drawable.flash_automatic;
        int iconRight = R.drawable.flash_on;
        int iconBottom = R.drawable.flash_off;
        
        // FlashMode.None leaves flashIcon null, clearing the button's top drawable.
        switch (mode) {
        case Auto:
            flashIcon = getResources().getDrawable(iconLeft);
            break;
        case On:
            flashIcon = getResources().getDrawable(iconRight);
            break;
        case Off:
            flashIcon = getResources().getDrawable(iconBottom);
            break;
        }
        
        // left, top, right, bottom
        flash.setCompoundDrawablesWithIntrinsicBounds(null, flashIcon, null, null);
    }
}
