/*
 * Loads remote preview images into ImageViews through one static bitmap cache whose size depends
 * on the heap. display checks the cache through getCached and, on a miss, clears the view and
 * queues an ImageLoadRunnable on a fixed-size pool whose queue hands out the newest waiting task
 * first. fetchBitmap downloads with the OkHttp client from HttpClientProvider, may add a size
 * query parameter, decodes with power-of-two subsampling in RGB_565 and updates load statistics.
 * loadBitmap wraps fetchBitmap with error and out-of-memory handling and stores the result in the
 * cache. All state is static and shared by every caller and thread.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import app.auth.HttpClientProvider;

import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ImageLoader {
    /**
     * True when the maximum heap is at least 64 MB; it picks the cache fraction and the thread
     * count below, and maxWidth uses the same threshold.
     */
    public static final boolean hasLargeHeap;
    /**
     * Keyed by URL alone, not by width; capacity is counted in bytes through sizeOf.
     */
    public static final LruCache<String, Bitmap> bitmapCache;
    public static final HashMap<String, Object> pendingLoads;
    /**
     * Last URL requested for each view; weak keys let discarded views be collected, and the map is
     * synchronized because several threads share it.
     */
    public static final Map<ImageView, String> viewKeys;
    public static final int threadCount;
    public static final ThreadPoolExecutor loaderPool;
    public static final Handler mainHandler;
    public static final int maxWidth;
    /**
     * URLs whose stored bitmap came out narrower than requested; getCached accepts these at any
     * width so they are not fetched again and again.
     */
    public static final Set<String> smallBitmapKeys;
    /**
     * Load statistics, changed only inside fetchBitmap's synchronized block and logged every 25
     * loads.
     */
    public static int loadCount;
    public static long totalLoadTimeMs;
    public static long totalNetworkTimeMs;
    public static int diskLoads;
    public static long statsStartTime;
    /**
     * Every URL fetchBitmap has decoded; a failed add means a repeat and bumps repeatedLoads.
     */
    public static final Set<String> loadedKeys;
    public static int repeatedLoads;
    public static final ImageLoader INSTANCE = new ImageLoader();

    static {
        // Example: a 128 MB heap counts as large and gets a 32 MB cache (one quarter), a 48 MB
        // heap gets one eighth, 6 MB; the floor keeps the cache at 2 MB or more.
        boolean largeHeap = Runtime.getRuntime().maxMemory() >= (64L * 1024L * 1024L);
        hasLargeHeap = largeHeap;
        int bytes = (int) (Runtime.getRuntime().maxMemory() / (largeHeap ? 4 : 8));
        if (bytes < 2 * 1024 * 1024) {
            bytes = 2 * 1024 * 1024;
        }
        bitmapCache = new LruCache<String, Bitmap>(bytes) {
            @Override
            public int sizeOf(String key, Bitmap value) {
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(value, "value");
                // Bytes held by the bitmap's pixels, so the LruCache limit is in bytes rather than
                // in entries.
                return value.getRowBytes() * value.getHeight();
            }
        };
        pendingLoads = new HashMap<>();
        Map<ImageView, String> map = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
        Intrinsics.checkNotNullExpressionValue(map, "synchronizedMap(WeakHashMap())");
        viewKeys = map;
        // Large heaps get one thread per core clamped to 4..8 (2 cores give 4, 16 give 8); small
        // heaps get 2.
        threadCount = largeHeap ? RangesKt.coerceIn(Runtime.getRuntime().availableProcessors(), 4, 8) : 2;
        // Core and maximum sizes are equal, so once every thread is busy execute calls offer and
        // the task waits in this queue.
        loaderPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>() {
            // newest requests are served first
            @Override
            public boolean offer(Runnable runnable) {
                Intrinsics.checkNotNullParameter(runnable, "e");
                // Inserting at the head while workers take from the head makes waiting tasks run
                // last-in, first-out.
                return offerFirst(runnable);
            }
        });
        mainHandler = new Handler(Looper.getMainLooper());
        // Upper bound on the width passed to loads: 640 on small heaps, 1280 otherwise.
        maxWidth = Runtime.getRuntime().maxMemory() < 64L * 1024L * 1024L ? 640 : 1280;
        smallBitmapKeys = Collections.synchronizedSet(new HashSet<String>());
        loadedKeys = Collections.synchronizedSet(new HashSet<String>());
    }

    public static final void display(ImageView view, String url, int width) {
        Intrinsics.checkNotNullParameter(view, "view");
        Map<ImageView, String> map = viewKeys;
        // The entry is replaced before any early return, so a null or empty URL also overwrites an
        // older URL for this view with an empty string.
        map.put(view, url == null ? "" : url);
        boolean isEmpty = url == null || url.length() == 0;
        if (isEmpty) {
            view.setImageDrawable(null);
            return;
        }
        // The requested width is capped, e.g. 2000 becomes 1280 on a large heap.
        int min = Math.min(width, maxWidth);
        Bitmap bitmap = getCached(url, min);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            // Cleared so an older bitmap does not stay visible while the load waits in the queue.
            view.setImageDrawable(null);
            loaderPool.execute(new ImageLoadRunnable(view, url, min));
        }
    }

    public final Bitmap fetchBitmap(Context context, String url, int width) throws IOException {
        return fetchBitmap(context, url, width, true);
    }

    /** With addSize false (the retry after a failure) no size parameter is added again. */
    public final Bitmap fetchBitmap(Context context, String url, int width, boolean addSize) throws IOException {
        String requestUrl;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // A size parameter is only added to URLs that contain the given host substring and do not
        // already carry one.
        if (addSize && StringsKt.contains(url, "rtbcdn.ru", false) && !StringsKt.contains(url, "size=", false)) {
            // Example: width 300 falls in the 194..480 band and gives m; any width above 800 gives
            // xxl.
            String sizeSuffix = width <= 193 ? "s" : width <= 480 ? "m" : width <= 640 ? "l" : width <= 800 ? "xl" : "xxl";
            StringBuilder builder = new StringBuilder().append(url);
            Intrinsics.checkNotNullParameter(url, "<this>");
            // Uses & when the URL already has a query, so a?x=1 becomes a?x=1&size=m, and ?
            // otherwise, giving a?size=m.
            builder.append((StringsKt.indexOf(url, '?', 0, false) >= 0 ? 1 : 0) != 0 ? "&" : "?");
            builder.append("size=");
            builder.append(sizeSuffix);
            requestUrl = builder.toString();
        } else {
            requestUrl = url;
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(requestUrl);
        requestBuilder.get();
        Request request = requestBuilder.build();
        // execute is synchronous and blocks the calling thread until the response arrives.
        Response response = HttpClientProvider.getClient(context).newCall(request).execute();
        Throwable failure = null;
        try {
            // Only a request with an added size is retried; the retry passes addSize false, so
            // there is at most one retry, and a failing unchanged URL returns null.
            if (!response.isSuccessful()) {
                // retry without the added size parameter
                return !Intrinsics.areEqual(requestUrl, url) ? INSTANCE.fetchBitmap(context, url, width, false) : null;
            }
            ResponseBody body = response.body();
            byte[] bytes = body != null ? body.bytes() : null;
            if (bytes == null) {
                return null;
            }
            Intrinsics.checkNotNullExpressionValue(bytes, "response.body()?.bytes() ?: return null");
            long downloadedAt = SystemClock.elapsedRealtime();
            // OkHttp leaves networkResponse null when the answer came wholly from its cache, which
            // is counted as a disk load.
            boolean fromDisk = response.networkResponse() == null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            int outWidth = options.outWidth;
            int sampleSize = 1;
            // Doubles the sample size while the decoded width would still reach the requested
            // width. Example: outWidth 1280, width 300: 2 gives 640, 4 gives 320, 8 would give 160
            // < 300, so 4 is used. If either width is not positive, the image decodes at full
            // size.
            if (outWidth > 0 && width > 0) {
                while (true) {
                    int next = sampleSize * 2;
                    if (outWidth / next < width) {
                        break;
                    }
                    sampleSize = next;
                }
            }
            options2.inSampleSize = sampleSize;
            // RGB_565 takes two bytes per pixel instead of four, halving the cache cost, and has
            // no alpha channel.
            options2.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options2);
            // Statistics are guarded by this instance's monitor because several pool threads can
            // finish decoding at once.
            synchronized (this) {
                if (loadCount == 0) {
                    // The first load's start time anchors the per-second rate in the log.
                    statsStartTime = elapsedRealtime;
                }
                loadCount++;
                // Total time covers download plus decode; the network share is subtracted in the
                // log to give the decoder time.
                totalLoadTimeMs += SystemClock.elapsedRealtime() - elapsedRealtime;
                if (!loadedKeys.add(url)) {
                    repeatedLoads++;
                }
                totalNetworkTimeMs += downloadedAt - elapsedRealtime;
                if (fromDisk) {
                    diskLoads++;
                }
                // log statistics every 25 loads
                if (loadCount % 25 == 0) {
                    long elapsed = SystemClock.elapsedRealtime() - statsStartTime;
                    // Example: 50 loads over 10 000 ms log 5 per second; an elapsed time of zero
                    // logs 0 instead of dividing by zero.
                    long perSecond = elapsed > 0L ? loadCount * 1000L / elapsed : 0L;
                    Log.d("RuTube/Images", "Превью: " + loadCount + " штук, " + perSecond
                            + " в секунду, на картинку " + totalLoadTimeMs / loadCount
                            + " мс (сеть " + totalNetworkTimeMs / loadCount
                            + ", декодер " + (totalLoadTimeMs - totalNetworkTimeMs) / loadCount
                            + "), потоков " + threadCount
                            + ", повторно " + repeatedLoads
                            + ", из них с диска " + diskLoads);
                }
            }
            return bitmap;
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            // Closes the response on every path, including the early returns and the retry; an
            // error from closing is attached to a pending failure instead of replacing it.
            CloseableKt.closeFinally(response, failure);
        }
    }

    public static final Bitmap getCached(String url, int width) {
        // A cached bitmap narrower than the requested width counts as a miss unless its URL is in
        // smallBitmapKeys: cached at 320, a request for 640 gets null.
        Bitmap bitmap = bitmapCache.get(url);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() < width && !smallBitmapKeys.contains(url)) {
            return null;
        }
        return bitmap;
    }

    /**
     * Returns null instead of throwing when fetchBitmap raises an Exception or runs out of memory.
     */
    public final Bitmap loadBitmap(Context context, String url, int width) {
        Bitmap bitmap = null;
        try {
            try {
                bitmap = fetchBitmap(context, url, width);
            } catch (OutOfMemoryError oom) {
                Log.w("RuTube/Images", "Не хватило памяти на превью, пробуем мельче");
                // Emptying the cache frees memory before one retry at half width, e.g. 640 becomes
                // 320.
                bitmapCache.evictAll();
                try {
                    bitmap = fetchBitmap(context, url, width / 2);
                } catch (Throwable retryFailure) {
                    bitmap = null;
                }
            }
        } catch (Exception e) {
            Log.w("RuTube/Images", "Превью не загрузилось: " + e.getMessage());
            bitmap = null;
        }
        if (bitmap == null) {
            return null;
        }
        // A bitmap narrower than requested, from a small source or from the half-width retry, is
        // marked so getCached accepts it later.
        if (bitmap.getWidth() < width) {
            smallBitmapKeys.add(url);
        }
        // Stored under the URL only, replacing any earlier bitmap for that URL.
        bitmapCache.put(url, bitmap);
        return bitmap;
    }
}
