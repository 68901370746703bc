/*
 * Decodes each drawable id once and reuses that Bitmap from a class-wide map; both methods lock on
 * the class, and recycle() frees every cached bitmap and clears the map, so later requests decode
 * afresh.
 */
package com.ixdetia.lightningbug;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

public class BitmapCache {
    private static HashMap<Integer, Bitmap> cache = new HashMap<Integer, Bitmap>();

    private BitmapCache() {
    }

    public static synchronized Bitmap getBitmap(
            Resources resources, int drawableId) {
        if (!cache.containsKey(drawableId))
            cache.put(drawableId, BitmapFactory.decodeResource(resources, drawableId));
        return cache.get(drawableId);
    }

    public static synchronized void recycle() {
        for (int drawableId : cache.keySet())
            cache.get(drawableId).recycle();
        cache.clear();
    }
}
