/*
 * Sends periodic view beacons for the video being played. start builds a query string from the
 * video info, device ids and build details, then sends a first beacon marked start=1 and schedules
 * a main-thread tick every 10 seconds. stop cancels the tick and clears active. Each beacon goes
 * to a single-thread executor as a StatsRequestTask, so requests leave the main thread and run one
 * after another.
 */
package app.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.auth.DeviceIdSupplier;
import app.auth.JsonHelper;
import app.auth.RutubeHeaders;
import app.auth.UuidSupplier;

public final class ViewStatsReporter {
    @Deprecated
    public static final RequestBody EMPTY_BODY = RequestBody.create(MediaType.parse("text/plain"), "");

    public final Context context;
    /**
     * A single worker keeps the blocking calls off the main thread and sends beacons in the order
     * they were queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler, so tickRunnable and the sends it triggers run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Random random = new Random();

    /**
     * send needs all three fields. stop clears only active and leaves currentVideoId and
     * statsParams for the next start to overwrite.
     */
    public boolean active;
    public String currentVideoId;
    public String statsParams;

    // Sends a beacon every 10 seconds while the view is active
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            ViewStatsReporter.this.send(false);
            ViewStatsReporter.this.handler.postDelayed(this, 10000L);
        }
    };

    public ViewStatsReporter(Context context) {
        this.context = context;
    }

    /**
     * nextInt(16) yields 0 to 15, each one hex digit, so the result has exactly length lowercase
     * hex characters. An argument of 32 gives 32 digits, and 0 gives an empty string.
     */
    public final String randomHex(int length) {
        StringBuilder builder = new StringBuilder(length);
        while (builder.length() < length) {
            builder.append(Integer.toHexString(this.random.nextInt(16)));
        }
        String s = builder.toString();
        return s;
    }

    public final void send(boolean first) {
        String videoId = this.currentVideoId;
        if (videoId == null) {
            return;
        }
        String params = this.statsParams;
        if (params == null) {
            return;
        }
        if (!this.active) {
            return;
        }
        String prefix = "start=1&";
        // Only the first beacon of a view gets start=1& ahead of the shared parameters, and ticks
        // send the parameters as they are.
        String url = "https://goya.rutube.ru/v2/online/" + videoId + "/?" + (first ? prefix : "") + params;
        this.executor.execute(new StatsRequestTask(url, this, first));
    }

    public final void start(String videoId, JSONObject info) {
        // Cancels any tick chain from an earlier video before the fields are replaced, so two
        // chains never run at once.
        stop();
        this.currentVideoId = videoId;
        JsonHelper helper = JsonHelper.INSTANCE;
        // A missing id, author id or duration becomes 0.
        int trackId = helper.optInt(info, "id", 0);
        int authorId = helper.optInt(helper.optJSONObject(info, "author"), "id", 0);
        int duration = helper.optInt(info, "duration", 0);
        String originType = helper.optString(info, "origin_type", "rtb");
        // viewid and session are fresh random values on each start, so every view gets its own
        // pair.
        String viewId = randomHex(32);
        String sessionId = randomHex(32);
        List<String> parts = Arrays.asList(
                "user=",
                "cid=" + RutubeHeaders.getOrCreateId("metrica_device_id", DeviceIdSupplier.INSTANCE),
                "pid=" + RutubeHeaders.getOrCreateId("device_id", UuidSupplier.INSTANCE),
                "authorid=" + authorId,
                "bigtv=0",
                "ref=https%3A%2F%2Fandroid.rutube.ru",
                "session=" + sessionId,
                "track=" + trackId,
                "tv=0",
                "viewid=" + viewId,
                "m=AVOD",
                "l=0",
                "ot=" + originType,
                "appver=31.13.0-android",
                "os=Android+" + Build.VERSION.RELEASE,
                "dvn=" + Build.MANUFACTURER,
                "dvm=" + Build.MODEL,
                "dur=" + duration,
                "client=android"
        );
        // Parts are joined with "&", so the query opens with user= carrying an empty value.
        this.statsParams = TextUtils.join("&", parts);
        this.active = true;
        send(true);
        // The first tick comes 10 seconds after the start beacon, and tickRunnable then reposts
        // itself.
        this.handler.postDelayed(this.tickRunnable, 10000L);
        Log.d("RuTube/Stats", "Просмотр отмечен, маячки пошли");
    }

    public final void stop() {
        // Removing the pending post ends the chain. Setting active to false also makes any send
        // that still runs return early.
        this.handler.removeCallbacks(this.tickRunnable);
        this.active = false;
    }
}
