/*
 * Searches videos for the query and parses the "results" array. It either appends the videos to
 * the activity's adapter or shows the "nothing here" status. On errors the status shows the
 * failure text, and finally always hides the busy indicator.
 */
package app.ui

import android.util.Log
import android.view.View
import app.auth.ApiService
import app.model.FeedParser
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.SearchActivity

object SearchLoader {

    suspend fun search(activity: SearchActivity, query: String) {
        try {
            val json = ApiService.searchVideos(activity, query)
            val videos = FeedParser.parseVideos(json?.optJSONArray("results"))
            // With an empty list the adapter is left untouched.
            if (videos.isEmpty()) {
                activity.statusView.setText(R.string.nothing_here)
                activity.statusView.visibility = View.VISIBLE
            } else {
                activity.adapter.addVideos("", videos, false)
            }
        } catch (e: Exception) {
            Log.w("RuTube/Search", "Поиск не удался", e)
            // The exception message follows on a second line, after the failure text.
            activity.statusView.text = activity.getString(R.string.loading_failed) + "\n" + e.message
            activity.statusView.visibility = View.VISIBLE
        } finally {
            activity.busyIndicator.visibility = View.GONE
        }
    }
}
