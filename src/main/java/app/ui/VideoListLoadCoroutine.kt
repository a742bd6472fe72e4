/*
 * Runs as a suspend block handed a CoroutineScope: it fetches one JSON answer chosen by the
 * activity's kind and parses its results array into videos. It then either appends them to the
 * activity's adapter or shows a status line, and hides the busy indicator last.
 */
package app.ui

import android.util.Log
import android.view.View
import app.auth.ApiService
import app.model.FeedParser
import kotlinx.coroutines.CoroutineScope
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.VideoListActivity

/**
 * Loads the list the activity's kind names ("history", "later", anything else the liked videos)
 * into its adapter. An empty list shows nothing_here, a failure loading_failed with its message;
 * the busy indicator ends either way.
 */
class VideoListLoadCoroutine(val activity: VideoListActivity) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val json = when (activity.kind) {
        "history" -> ApiService.fetchUrl(activity, "/api/video/history/")
        "later" -> ApiService.fetchUrl(activity, "/api/playlist/future/videos/")
        // Regular videos only, shorts excluded. The call puts its last argument into the limit.
        else -> ApiService.getLikedShorts(activity, false, 20)
      }
      // History entries wrap the video in "video", which parseVideos unwraps.
      val videos = FeedParser.parseVideos(json.optJSONArray("results"))
      Log.d("RuTube/List", "Список «" + activity.kind + "»: роликов " + videos.size)
      if (videos.isEmpty()) {
        activity.showStatus(activity.getString(R.string.nothing_here))
      } else {
        // Reached only with at least one video, so the adapter never receives an empty batch.
        activity.adapter.addVideos("", videos, false)
      }
    } catch (e: Exception) {
      Log.w("RuTube/List", "Список не загрузился", e)
      // Any Exception lands here, so network errors and parse failures alike end in one status
      // line, with the exception's message on a second line.
      activity.showStatus(activity.getString(R.string.loading_failed) + "\n" + e.message)
    } finally {
      activity.busyIndicator.visibility = View.GONE
    }
  }
}
