/*
 * Fetches the videos for activity.playlistId and appends them to the activity's adapter as a flat
 * list. When the fetch returns no videos, it shows a status message. Failures are logged and shown
 * as a status message, and finally clears the busy flag.
 */
package app.ui

import android.util.Log
import app.auth.ApiService
import app.model.FeedParser
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.FeedActivity

suspend fun loadPlaylist(activity: FeedActivity) {
    try {
        val body = ApiService.getPlaylistVideos(activity, activity.playlistId)
        // A null body or a missing "results" array reaches parseVideos as null.
        val videos = FeedParser.parseVideos(body?.optJSONArray("results"))
        val adp = activity.adapter
        adp.addVideos("", videos, false)
        Log.d("RuTube/Feed2", "\u041f\u043b\u0435\u0439\u043b\u0438\u0441\u0442 " + activity.playlistId + ": \u0440\u043e\u043b\u0438\u043a\u043e\u0432 " + videos.size)
        // Only this fetch's result is checked, not the adapter's total count.
        if (videos.isEmpty()) {
            activity.setStatus("\u0412 \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442\u0435 \u043d\u0435\u0442 \u043d\u0438 \u043e\u0434\u043d\u043e\u0433\u043e \u0440\u043e\u043b\u0438\u043a\u0430")
        }
    } catch (e: Exception) {
        Log.w("RuTube/Feed2", "\u041f\u043b\u0435\u0439\u043b\u0438\u0441\u0442 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u043b\u0441\u044f", e)
        val msg = activity.getString(R.string.loading_failed) + "\n" + e.message
        activity.setStatus(msg)
    } finally {
        activity.setBusy(false)
    }
}
