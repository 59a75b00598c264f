package com.cyririo.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.cyririo.android.cache.controller.bitmap.BitmapDownloader;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.squareup.picasso.Picasso;

import org.joda.time.Duration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images kept on disk, one folder per CacheType under the app's cache directory, one file per key.
 * An entity's key is its id ("42"), or two ids joined by "-" ("12-7", mission and item). The
 * Picasso instance handed out here reads "bitmapcache://Type/key" through BitmapDownloader, which
 * fills this cache from the server when the file is missing. Write failures are logged, not
 * thrown, so a failed cache write never fails the download that made it.
 */
public class BitmapCache {

    private static final String TAG = BitmapCache.class.getSimpleName();

    public enum CacheType {
        Portrait, Airplane, Resources, FoundItems, FoundItemsThumbs, FailedOutcomes
    }

    private static Picasso picasso;

    private final File directory;

    private BitmapCache(Context context, CacheType type) {
        directory = new File(getAppCacheDirectory(context), type.name());
    }

    public static BitmapCache getPortraitCache(Context context) {
        return new BitmapCache(context, CacheType.Portrait);
    }

    public static BitmapCache getAirplaneCache(Context context) {
        return new BitmapCache(context, CacheType.Airplane);
    }

    public static BitmapCache getResourcesCache(Context context) {
        return new BitmapCache(context, CacheType.Resources);
    }

    public static BitmapCache getFoundItemsCache(Context context) {
        return new BitmapCache(context, CacheType.FoundItems);
    }

    public static BitmapCache getFoundItemsThumbsCache(Context context) {
        return new BitmapCache(context, CacheType.FoundItemsThumbs);
    }

    public static BitmapCache getFailedOutcomesCache(Context context) {
        return new BitmapCache(context, CacheType.FailedOutcomes);
    }

    /**
     * The external cache directory while external storage is mounted, the internal one otherwise
     * (the rule ConfigurationService's cache files follow).
     */
    public static File getAppCacheDirectory(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return context.getExternalCacheDir();
        }
        return context.getCacheDir();
    }

    public static synchronized Picasso getPicassoInstance(Context context) {
        if (picasso == null) {
            Context appContext = context.getApplicationContext();
            picasso = new Picasso.Builder(appContext).downloader(new BitmapDownloader(appContext)).build();
        }
        return picasso;
    }

    /** An image on the image server: base + "/" + key. */
    public static Uri buildBitmapUri(String baseUrl, String key) {
        return Uri.parse(baseUrl + "/" + key);
    }

    /** A full URL as it is. */
    public static Uri buildBitmapUri(String url) {
        return Uri.parse(url);
    }

    /** "bitmapcache://Type/key", served from this cache by getPicassoInstance. */
    public static Uri buildBitmapUri(CacheType type, String key) {
        return new Uri.Builder().scheme("bitmapcache").authority(type.name()).appendPath(key).build();
    }

    public boolean isInCache(String key) {
        return getFile(key).exists();
    }

    public boolean isInCache(int id) {
        return isInCache(String.valueOf(id));
    }

    public boolean isInCache(int firstId, int secondId) {
        return isInCache(firstId + "-" + secondId);
    }

    /** null when the key is not cached or its file is no image. */
    public Bitmap getBitmapFromLocalCache(String key) {
        File file = getFile(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public Bitmap getBitmap(int id) {
        return getBitmapFromLocalCache(String.valueOf(id));
    }

    public Bitmap getBitmap(int firstId, int secondId) {
        return getBitmapFromLocalCache(firstId + "-" + secondId);
    }

    public void saveBitmapToLocalCache(byte[] data, String key) {
        try {
            directory.mkdirs();
            FileOutputStream out = new FileOutputStream(getFile(key));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            CyririoErrorHelper.logException(TAG, "Failed to cache image " + key, e);
        }
    }

    public void setBitmap(byte[] data, int id) {
        saveBitmapToLocalCache(data, String.valueOf(id));
    }

    public void setBitmap(byte[] data, int firstId, int secondId) {
        saveBitmapToLocalCache(data, firstId + "-" + secondId);
    }

    public void setBitmap(Bitmap bitmap, int firstId, int secondId) {
        set(firstId + "-" + secondId, bitmap);
    }

    /** Stores the bitmap as PNG. */
    public void set(String key, Bitmap bitmap) {
        try {
            directory.mkdirs();
            FileOutputStream out = new FileOutputStream(getFile(key));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            CyririoErrorHelper.logException(TAG, "Failed to cache image " + key, e);
        }
    }

    public void clearBitmap(int id) {
        getFile(String.valueOf(id)).delete();
    }

    /** The cached file as a file:// URL, for an img tag of a page shown in a WebView. */
    public String getAbsolutePath(Context context, String key) {
        return Uri.fromFile(getFile(key)).toString();
    }

    /** Deletes the files last written longer ago than the duration. */
    public void purgeOlderThan(Duration duration) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - duration.getMillis();
        for (File file : files) {
            if (file.lastModified() < limit) {
                file.delete();
            }
        }
    }

    private File getFile(String key) {
        return new File(directory, key);
    }
}
