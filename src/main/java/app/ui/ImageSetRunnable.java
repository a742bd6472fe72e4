/*
 * Main-thread step that puts a loaded bitmap into its ImageView. It is posted by ImageLoadRunnable
 * once a bitmap exists.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

public final class ImageSetRunnable implements Runnable {
    public final ImageView view;
    public final String url;
    public final Bitmap bitmap;

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(view, "$view");
        // The bitmap must be non-null. This matches ImageLoadRunnable, which posts only after a
        // bitmap was obtained.
        Intrinsics.checkNotNullParameter(bitmap, "$bitmap");
        // The view may have been recycled for another image meanwhile
        if (Intrinsics.areEqual(ImageLoader.viewKeys.get(view), url)) {
            view.setImageBitmap(bitmap);
        }
    }

    public ImageSetRunnable(ImageView imageView, String url, Bitmap bitmap) {
        this.view = imageView;
        this.url = url;
        this.bitmap = bitmap;
    }
}
