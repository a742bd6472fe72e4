/*
 * Background task that loads one image for an ImageView and hands it to the main thread. It first
 * checks that ImageLoader.viewKeys still maps the view to this url. It then takes a per-url lock
 * from ImageLoader.pendingLoads, tries the cache, and otherwise loads the bitmap. Finally it posts
 * an ImageSetRunnable, which checks the url again before showing the bitmap.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ImageLoadRunnable implements Runnable {
    public final ImageView view;
    public final String url;
    public final int size;

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(view, "$view");
        // All work is skipped if the view was bound to another url after this task was created.
        if (Intrinsics.areEqual(ImageLoader.viewKeys.get(view), url)) {
            ImageLoader imageLoader = ImageLoader.INSTANCE;
            Map lockByKey = ImageLoader.pendingLoads;
            Object lock;
            // One lock per url, so the same image is not loaded twice at once
            synchronized (lockByKey) {
                lock = lockByKey.get(url);
                if (lock == null) {
                    lock = new Object();
                    lockByKey.put(url, lock);
                }
            }
            Bitmap bitmap;
            // The cache lookup and the load run under the url's lock, so tasks for the same url
            // proceed one at a time.
            synchronized (lock) {
                bitmap = imageLoader.getCached(url, size);
                if (bitmap == null) {
                    Context context = view.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "view.context");
                    bitmap = imageLoader.loadBitmap(context, url, size);
                }
            }
            // When no bitmap is obtained, nothing is posted and the view keeps its current image.
            if (bitmap != null) {
                ImageLoader.mainHandler.post(new ImageSetRunnable(view, url, bitmap));
            }
        }
    }

    public ImageLoadRunnable(ImageView imageView, String url, int size) {
        this.view = imageView;
        this.url = url;
        this.size = size;
    }
}
