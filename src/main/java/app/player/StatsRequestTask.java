/*
 * Task that sends one empty POST beacon to the given URL with the shared headers and logs the
 * result. Start beacons log their HTTP status, while later ones log it only on a non-success code.
 * Exceptions thrown while building the request, sending it or closing the response are caught and
 * logged rather than thrown from run.
 */
package app.player;

import android.util.Log;

import app.auth.HttpClientProvider;
import app.auth.RutubeHeaders;
import kotlin.io.CloseableKt;
import okhttp3.Request;
import okhttp3.Response;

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

        Response response;
        try {
            Request.Builder request = new Request.Builder();
            request.url(url);
            request.method("POST", ViewStatsReporter.EMPTY_BODY);
            RutubeHeaders.addHeaders(request, null, null);
            // execute blocks until the reply arrives, which is why ViewStatsReporter runs this
            // task on its executor and not the main thread.
            response = HttpClientProvider.getClient(statsReporter.context).newCall(request.build()).execute();
        } catch (Exception failure) {
            Log.d("RuTube/Stats", "Маячок не ушёл: " + failure.getMessage());
            // No response exists on this path, so there is nothing to close.
            return;
        }

        // The response is closed afterwards, with any failure of the block passed along
        try {
            // Start beacons always log the status. Later ticks log it only when isSuccessful() is false.
            if (start || !response.isSuccessful()) {
                Log.d("RuTube/Stats", "Маячок: HTTP " + response.code());
            }
        } catch (Throwable failure) {
            try {
                // Closes the response, attaching any close failure to the original one, and then
                // rethrows it so the catch below logs it.
                CloseableKt.closeFinally(response, failure);
                throw failure;
            } catch (Exception closeFailure) {
                Log.d("RuTube/Stats", "Маячок не ушёл: " + closeFailure.getMessage());
                return;
            }
        }

        try {
            // On the normal path the response is closed here, and a failure while closing is only
            // logged.
            CloseableKt.closeFinally(response, null);
        } catch (Exception failure) {
            Log.d("RuTube/Stats", "Маячок не ушёл: " + failure.getMessage());
        }
    }
}
