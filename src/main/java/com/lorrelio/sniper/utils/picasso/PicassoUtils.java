/*
 * Builds one shared Picasso lazily on the first call and gives a transformation that scales images
 * down to fixed bounds. The instance is bound to the application context, so it holds no activity.
 * Its cache size is computed once, at that first build.
 */
package com.lorrelio.sniper.utils.picasso;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorrelio.sniper.utils.MathUtils;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * The app's Picasso, with a memory cache sized by BigLruCacheUtils.
 */
public class PicassoUtils {
    private static Picasso picasso;

    /**
     * synchronized so that two threads calling first cannot each build a Picasso.
     */
    public static synchronized Picasso with(Context context) {
        if (picasso == null) {
            Context appContext = context.getApplicationContext();
            picasso = new Picasso.Builder(appContext)
                    .memoryCache(new LruCache(BigLruCacheUtils.calculateMemoryCacheSize(appContext)))
                    .build();
        }
        return picasso;
    }

    /**
     * Shrinks the bitmap to fit {maxWidth, maxHeight} px, keeping its ratio; never enlarges.
     */
    public static class RatioTransformation implements Transformation {
        private final int[] bounds;

        public RatioTransformation(int[] bounds) {
            this.bounds = bounds;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            float[] size = MathUtils.getMinWidthHeight(source.getWidth(), source.getHeight(), bounds[0], bounds[1]);
            int width = Math.round(size[0]);
            int height = Math.round(size[1]);
            // When no scaling is needed, the source is returned as is and must not be recycled.
            if (width == source.getWidth() && height == source.getHeight()) {
                return source;
            }
            Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
            // Picasso requires a transformation that returns a new bitmap to recycle the source
            // itself.
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            // The key is part of Picasso's cache key, so transformations with equal bounds share
            // cached results; the bounds array must not change after construction.
            return "ratio(" + bounds[0] + "x" + bounds[1] + ")";
        }
    }
}
