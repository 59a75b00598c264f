package com.cyririo.android.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyririo.android.CyriRioApplication;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loading photos scaled down on decode, and the temp image file photos are written to before
 * upload.
 */
public class BitmapEncoderUtil {

    /** Bound of the longer side for loadPrescaledBitmap(File). */
    private static final int DEFAULT_MAX_SIZE = 1024;

    public static Bitmap loadPrescaledBitmap(File file) throws IOException {
        return loadPrescaledBitmap(file, DEFAULT_MAX_SIZE);
    }

    public static Bitmap loadPrescaledBitmap(File file, int maxSize) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = getSampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return checkDecoded(BitmapFactory.decodeFile(file.getPath(), options), file.getPath());
    }

    public static Bitmap loadPrescaledBitmap(FileDescriptor fileDescriptor, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = getSampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return checkDecoded(BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options), "file descriptor");
    }

    public static Bitmap loadPrescaledBitmap(Context context, Uri uri, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        options.inSampleSize = getSampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        try {
            return checkDecoded(BitmapFactory.decodeStream(in, null, options), uri.toString());
        } finally {
            in.close();
        }
    }

    /**
     * Clockwise degrees the photo has to be turned: the gallery's orientation column for a content
     * Uri, the EXIF tag for a file.
     */
    public static int getOrientation(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The centred square of the bitmap, as wide as its shorter side. */
    public static Bitmap cropBitmapSquare(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /** Writes the bitmap, at full quality, to getTempImagePath(format). */
    public static void saveBitmapToTempFile(Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        FileOutputStream out = new FileOutputStream(getTempImagePath(format));
        try {
            bitmap.compress(format, 100, out);
        } finally {
            out.close();
        }
    }

    /** One temp file per format in the app's cache directory, e.g. .../tempImage.jpeg. */
    public static String getTempImagePath(Bitmap.CompressFormat format) throws IOException {
        File directory = BitmapCache.getAppCacheDirectory(CyriRioApplication.getInstance().getApplicationContext());
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("No cache directory for the temp image");
        }
        return new File(directory, "tempImage." + format.name().toLowerCase()).getPath();
    }

    /** The largest power of two that keeps the longer side at or above maxSize. */
    private static int getSampleSize(BitmapFactory.Options options, int maxSize) {
        int sampleSize = 1;
        int longer = Math.max(options.outWidth, options.outHeight);
        while (longer / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap checkDecoded(Bitmap bitmap, String source) throws IOException {
        if (bitmap == null) {
            throw new IOException("Not an image: " + source);
        }
        return bitmap;
    }
}
