/*
 * Shows file thumbnails in ImageViews, decoding them off the UI thread on a five-thread pool and
 * caching them in memory by path. Each DisplayImage call records which path a view should now
 * show. It then either sets a cached bitmap at once, or shows the placeholder and queues a
 * PhotosLoader. The loader decodes an image or video thumbnail, caches it and posts a
 * BitmapDisplayer to the view's Activity. The shared imageViews map is checked at each stage, so a
 * result for a view that has since been rebound or cleared is dropped instead of drawn.
 */
package com.lanrorex.androideraser.shredder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lanrorex.androideraser.shredder.shred.adapters.SessionIdentifierGenerator;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    private final FileCache fileCache;
    /**
     * Maps each view to the path it was last asked to show. Keys are weak, so views no longer
     * referenced drop out. The map is synchronized because loader threads read it while the UI
     * thread writes it.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService;
    public Drawable placeholderDrawable;
    private final Context context;
    /**
     * Settings of the most recent DisplayImage call: a drawable resource id, padding in pixels and
     * a colour resource id.
     */
    private int ressource;
    private int padding;
    private int tintColor;

    public ImageLoader(Context context) {
        this.context = context;
        fileCache = new FileCache(context);
        // At most five thumbnails decode at once; further requests wait in the pool's queue.
        executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * Decodes the file at full size, then scales and center-crops it to 250 by 250 pixels. If
     * BitmapFactory cannot decode the file, both steps give null, and the path is then tried as a
     * video, giving a micro-kind frame thumbnail or null.
     */
    private Bitmap getBitmap(String path) {
        Bitmap imageBitmap = BitmapFactory.decodeFile(path);
        imageBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, 250, 250);
        if (imageBitmap == null)
            imageBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        return imageBitmap;
    }

    /**
     * A request is stale when its view now maps to another path, or to none after clearCache. For
     * example, a recycled row asked for a.jpg and then b.jpg makes the a.jpg request stale.
     */
    private boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        return tag == null || !tag.equals(photoToLoad.url);
    }

    /**
     * The request is built on the calling thread so it captures the current placeholder, padding
     * and tint before the next DisplayImage call changes them.
     */
    private void queuePhoto(String url, ImageView imageView) {
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        executorService.submit(new PhotosLoader(p));
    }

    public void DisplayImage(DocumentFile documentFile, ImageView imageView, int placeholder) {
        DisplayImage(documentFile, imageView, placeholder, 0);
    }

    public void DisplayImage(DocumentFile documentFile, ImageView imageView, int placeholder, int padding) {
        DisplayImage(documentFile, imageView, placeholder, padding, android.R.color.transparent);
    }

    /**
     * Keys both the view and the cache by the URI's path, which getBitmap passes to
     * BitmapFactory.decodeFile, so only a URI whose path is a readable file path yields a
     * thumbnail.
     */
    public void DisplayImage(DocumentFile documentFile, ImageView imageView, int placeholder, int padding, int tintColor) {
        // Placeholder, padding and tint are kept on the loader, and each queued request takes its
        // own copy, which BitmapDisplayer reads when that load finishes.
        placeholderDrawable = ContextCompat.getDrawable(context, placeholder);
        ressource = placeholder;
        // Recorded before the cache lookup so that any earlier request still running for this view
        // becomes stale.
        imageViews.put(imageView, documentFile.getUri().getPath());
        this.padding = padding;
        this.tintColor = tintColor;
        Bitmap bitmap = memoryCache.get(documentFile.getUri().getPath());
        if (bitmap != null) {
            // On a hit, a transparent filter removes the placeholder tint and the padding is
            // dropped; a negative padding leaves the view's padding untouched.
            imageView.setImageBitmap(bitmap);
            imageView.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));
            if (this.padding >= 0)
                imageView.setPadding(0, 0, 0, 0);
        } else {
            // On a miss, the placeholder is tinted and inset by the padding until BitmapDisplayer
            // replaces it; for example, padding 8 gives 8 pixels on every side.
            imageView.setImageDrawable(placeholderDrawable);
            queuePhoto(documentFile.getUri().getPath(), imageView);
            imageView.setColorFilter(ContextCompat.getColor(context, this.tintColor));
            if (this.padding >= 0) {
                imageView.setPadding(this.padding, this.padding, this.padding, this.padding);
            }
        }
    }

    public void DisplayImage(File file, ImageView imageView, int placeholder) {
        DisplayImage(file, imageView, placeholder, 0);
    }

    public void DisplayImage(File file, ImageView imageView, int placeholder, int padding) {
        DisplayImage(file, imageView, placeholder, padding, android.R.color.transparent);
    }

    public void DisplayImage(File file, ImageView imageView, int placeholder, int padding, int tintColor) {
        placeholderDrawable = ContextCompat.getDrawable(context, placeholder);
        ressource = placeholder;
        imageViews.put(imageView, file.getAbsolutePath());
        this.padding = padding;
        this.tintColor = tintColor;
        Bitmap bitmap = memoryCache.get(file.getAbsolutePath());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));
            if (this.padding >= 0)
                imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView.setImageDrawable(placeholderDrawable);
            queuePhoto(file.getAbsolutePath(), imageView);
            imageView.setColorFilter(ContextCompat.getColor(context, this.tintColor));
            if (this.padding >= 0) {
                imageView.setPadding(this.padding, this.padding, this.padding, this.padding);
            }
        }
    }

    /**
     * Clearing imageViews first makes every queued or running request fail its next staleness
     * check.
     */
    public void clearCache() {
        imageViews.clear();
        memoryCache.clear();
        fileCache.clear();
    }

    private class PhotoToLoad {
        private final String url;
        private final ImageView imageView;
        private final int ressource = ImageLoader.this.ressource;
        private final int padding = ImageLoader.this.padding;
        private final int tintColor = ImageLoader.this.tintColor;

        private PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    private class PhotosLoader implements Runnable {

        private final PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // Checked before decoding to skip the work, and again after caching so the bitmap is
            // kept for later use but not posted to a view that has moved on.
            if (imageViewReused(photoToLoad))
                return;
            Bitmap bmp = getBitmap(photoToLoad.url);
            // A failed decode is stored as well; its reference holds null, so MemoryCache.get
            // reports a miss and a later DisplayImage queues the file again.
            memoryCache.put(photoToLoad.url, bmp);
            if (imageViewReused(photoToLoad))
                return;
            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
            // The view's context must be an Activity, since the result is posted to that
            // Activity's UI thread.
            Activity a = (Activity) photoToLoad.imageView.getContext();
            a.runOnUiThread(bd);
        }
    }

    private class MemoryCache {
        /**
         * Soft references let the system reclaim bitmaps under memory pressure; a reclaimed entry
         * reads as null, which callers treat as a miss.
         */
        private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

        private void clear() {
            cache.clear();
        }

        private void put(String id, Bitmap bitmap) {
            cache.put(id, new SoftReference<>(bitmap));
        }

        public Bitmap get(String id) {
            if (!cache.containsKey(id))
                return null;
            SoftReference<Bitmap> ref = cache.get(id);
            return ref.get();
        }
    }

    private class FileCache {
        private final File cacheDir;
        private final Context context;

        private FileCache(Context context) {
            this.context = context;
            // Creates the temp folder under the app's internal cache directory if it is absent; a
            // failed mkdirs is not reported.
            cacheDir = new File(context.getCacheDir(), "temp");
            if (!cacheDir.exists())
                cacheDir.mkdirs();
        }

        private void clear() {
            SessionIdentifierGenerator.delete(context, cacheDir, false);
        }
    }

    private class BitmapDisplayer implements Runnable {
        private final Bitmap bitmap;
        private final PhotoToLoad photoToLoad;

        private BitmapDisplayer(Bitmap b, PhotoToLoad p) {
            bitmap = b;
            photoToLoad = p;
        }

        @Override
        public void run() {
            // Repeated on the UI thread because the view may have been rebound between posting and
            // running.
            if (imageViewReused(photoToLoad))
                return;
            if (bitmap != null) {
                photoToLoad.imageView.setImageBitmap(bitmap);
                photoToLoad.imageView.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));
                if (photoToLoad.padding >= 0)
                    photoToLoad.imageView.setPadding(0, 0, 0, 0);
            } else {
                // When loading failed, the placeholder is shown again with this request's tint and
                // padding.
                int padding = photoToLoad.padding;
                photoToLoad.imageView.setImageResource(photoToLoad.ressource);
                photoToLoad.imageView.setColorFilter(ContextCompat.getColor(context, photoToLoad.tintColor));
                if (padding >= 0) {
                    photoToLoad.imageView.setPadding(padding, padding, padding, padding);
                }
            }
        }
    }
}
