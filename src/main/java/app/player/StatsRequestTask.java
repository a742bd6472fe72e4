package app.player;

import android.util.Log;

import app.auth.HttpClientProvider;
import app.auth.RutubeHeaders;
import e.b.a.a.m2.g0;

/**
 * Sends one beacon POST. Every failure is only logged, never retried or rethrown.
 */
public final class StatsRequestTask implements Runnable {
    public final String url;
    public final ViewStatsReporter statsReporter;
    public final boolean start;

    public StatsRequestTask(String url, ViewStatsReporter statsReporter, boolean startFlag) {
        this.url = url;
        this.statsReporter = statsReporter;
        this.start = startFlag;
    }

    @Override
    public final void run() {
        String url = this.url;
        ViewStatsReporter this$0 = this.statsReporter;
        boolean start = this.start;

        h.a0 response;
        try {
            h.x.a request = new h.x.a();
            request.e(url);
            request.d("POST", ViewStatsReporter.EMPTY_BODY);
            RutubeHeaders.addHeaders(request, null, null);
            response = ((h.w) HttpClientProvider.getClient(this$0.context).a(request.a())).b();
        } catch (Exception failure) {
            // If building or running the request fails, the task ends here, and there is no
            // response to close.
            Log.d("RuTube/Stats", "Маячок не ушёл: " + failure.getMessage());
            return;
        }

        // The response is closed afterwards, with any failure of the block passed along
        try {
            // Start beacons always log the status. Later ticks log it only when e() is false.
            if (start || !response.e()) {
                Log.d("RuTube/Stats", "Маячок: HTTP " + response.g);
            }
        } catch (Throwable failure) {
            try {
                g0.B(response, failure);
                throw failure;
            } catch (Exception closeFailure) {
                Log.d("RuTube/Stats", "Маячок не ушёл: " + closeFailure.getMessage());
                return;
            }
        }

        try {
            g0.B(response, null);
        } catch (Exception failure) {
            Log.d("RuTube/Stats", "Маячок не ушёл: " + failure.getMessage());
        }
    }
}
