/*
 * Puts a bitmap into an image cache chosen by the URI. For a bitmapcache URI it empties Picasso's
 * memory cache and stores the bitmap in the matching BitmapCache. Any other URI is stored in
 * Picasso's cache under its path.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cyririo.android.util.BitmapCache;

import java.util.List;

public class PicassoTools {
    public static void updateBitmap(Picasso picassoInstance, Uri uri, Bitmap bitmap) {
        if (uri.getScheme().equalsIgnoreCase("bitmapcache")) {
            BitmapCache.CacheType type = BitmapCache.CacheType.valueOf(uri.getAuthority());
            clearCache(picassoInstance);
            setBitmap(picassoInstance.context, type, uri.getPathSegments(), bitmap);
        } else {
            picassoInstance.cache.set(uri.getPath(), bitmap);
        }
    }

    public static void clearCache(Picasso picassoInstance) {
        picassoInstance.cache.clear();
    }

    private static void setBitmap(Context context, BitmapCache.CacheType type, List<String> pathSegments, Bitmap bitmap) {
        // Only Portrait and Airplane have a target cache; any other type stores nothing.
        switch (type) {
            case Portrait:
                BitmapCache.getPortraitCache(context).set(pathSegments.get(0), bitmap);
                break;
            case Airplane:
                BitmapCache.getAirplaneCache(context).set(pathSegments.get(0), bitmap);
                break;
            default:
                break;
        }
    }
}
