/*
 * Serves bitmaps for URIs with the bitmapcache scheme from the app's own BitmapCache, using
 * ProfileService or ConfigurationService to fill the cache first when the entry is missing. load
 * parses the authority into a CacheType and hands the path segments to loadBitmap. loadBitmap
 * returns a BitmapLoaded pair of bitmap and from-cache flag. A null bitmap becomes a null
 * response, and checked service exceptions are rethrown as IOException because load may only throw
 * IOException. The stored context serves both the cache lookups and the token used for downloads.
 */
package com.cyririo.android.cache.controller.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Handles downloading custom bitmaps from our own server (like
 * user images) using custom Uri scheme like: <code>
 * bitmapcache://Portrait/{userId}
 * or
 * bitmapcache://Airplane/{airplaneDiagramId}
 *</code>
 * <p/>
 * If the bitmap is in the local {@link BitmapCache}, it is loaded from there.
 * Otherwise ProfileService or ConfigurationService is called to download it into the cache,
 * and the bitmap is then loaded from the cache.
 * Any other scheme is handled by the default OkHttpDownloader.
 */
public class BitmapDownloader extends OkHttpDownloader {

    /**
     * Used for cache lookups and PreferencesHelper.getToken; constructors that get no Context take
     * the application context from the CyriRioApplication singleton.
     */
    private Context context;

    public BitmapDownloader(Context context) {
        super(context);
        this.context = context;
    }

    public BitmapDownloader(File file) {
        super(file);
        this.context = CyriRioApplication.getInstance().getApplicationContext();
    }

    public BitmapDownloader(Context context, long maxSize) {
        super(context, maxSize);
        this.context = context;
    }

    public BitmapDownloader(File file, long maxSize) {
        super(file, maxSize);
        this.context = CyriRioApplication.getInstance().getApplicationContext();
    }

    public BitmapDownloader(OkHttpClient client) {
        super(client);
        this.context = CyriRioApplication.getInstance().getApplicationContext();
    }

    @Override
    public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {

        if (uri.getScheme().equalsIgnoreCase("bitmapcache")) {
            // Enum valueOf is case-sensitive and throws IllegalArgumentException for an unknown
            // name, so "portrait" fails and the exception escapes as an unchecked error, not an
            // IOException.
            BitmapCache.CacheType type = BitmapCache.CacheType.valueOf(uri.getAuthority());

            try {
                BitmapLoaded loaded = loadBitmap(type, uri.getPathSegments());
                // A download can finish while the cache read still yields null; that case is
                // folded into EMPTY.
                if (loaded.getBitmap() == null) {
                    //if something is wrong stop right here!
                    loaded = BitmapLoaded.EMPTY;
                }

                // BitmapLoaded does not override equals, so this is an identity check against the
                // EMPTY sentinel, which the default branch of loadBitmap also returns.
                if (loaded.equals(BitmapLoaded.EMPTY)) {
                    return null;
                } else {
                    Log.d(BitmapDownloader.class.getSimpleName(), "Loaded bitmap for " + type + ", from cache: " + loaded.isFromCache() + " Uri: " + uri);
                    // The from-cache flag becomes the Response's cached flag, false after a fresh
                    // download.
                    return new Response(loaded.getBitmap(), loaded.isFromCache());
                }

            } catch (ApplicationException ae) {
                throw new IOException("Failed to parse the bitmap response", ae);
            } catch (AsyncRequestException are) {
                throw new IOException("Failed to download the bitmap", are);
            }

        } else {
            return super.load(uri, networkPolicy);
        }
    }

    private BitmapLoaded loadBitmap(BitmapCache.CacheType type, List<String> pathSegments) throws ApplicationException, AsyncRequestException {


        switch (type) {
            case Portrait: {
                String entityId = pathSegments.get(0);
                BitmapCache cache = BitmapCache.getPortraitCache(context);
                // The portrait id is checked as a string, so a non-numeric id only fails in
                // Integer.valueOf once it misses the cache.
                if (cache.isInCache(entityId)) {
                    return new BitmapLoaded(cache.getBitmapFromLocalCache(entityId), true);
                } else {
                    // The synchronous call is relied on to store the photo in the portrait cache;
                    // the bitmap is then read back from the cache, not from the call's result.
                    ProfileService.getInstance().downloadProfilePhotoSync(PreferencesHelper.getToken(context),
                                                                          Integer.valueOf(entityId));
                    return new BitmapLoaded(cache.getBitmapFromLocalCache(entityId), false);
                }
            }
            case Airplane: {
                // Parsed before any cache check, so a non-numeric airplane id throws
                // NumberFormatException even when nothing would be downloaded.
                int airplaneDiagramId = Integer.parseInt(pathSegments.get(0));
                BitmapCache cache = BitmapCache.getAirplaneCache(context);
                if (cache.isInCache(airplaneDiagramId)) {
                    // The cache is checked with the int id but read with its string form.
                    return new BitmapLoaded(cache.getBitmapFromLocalCache(String.valueOf(airplaneDiagramId)), true);
                } else {
                    ConfigurationService.getInstance().downloadAndSaveInCacheAirplaneDiagramSync(
                            PreferencesHelper.getToken(context), airplaneDiagramId);
                    return new BitmapLoaded(cache.getBitmapFromLocalCache(String.valueOf(airplaneDiagramId)), false);
                }
            }
            // Reached by CacheType constants other than Portrait and Airplane; the caller turns
            // this into a null response.
            default: {
                return BitmapLoaded.EMPTY;
            }
        }
    }

    /**
     * Pairs a loaded bitmap with whether it came from the local cache without a download.
     */
    private static class BitmapLoaded {

        /**
         * Sentinel for "nothing to return"; load compares against this exact instance.
         */
        public static final BitmapLoaded EMPTY = new BitmapLoaded(null, false);

        private Bitmap bitmap;
        private boolean fromCache;

        private BitmapLoaded(Bitmap bitmap, boolean fromCache) {
            this.bitmap = bitmap;
            this.fromCache = fromCache;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean isFromCache() {
            return fromCache;
        }
    }
}
