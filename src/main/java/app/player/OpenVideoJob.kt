/*
 * Resolves a stream URL from the play-options response and either hands it to the activity's
 * player or shows a status message explaining the failure. On success, the live flag, the URL and
 * the raw options are stored on the activity before playback starts. Any exception, including one
 * thrown by startPlayer, is logged and turned into a status message.
 */
package app.player

import android.util.Log
import app.auth.ApiService
import app.auth.JsonHelper
import ru.ralbenix.rutube.player.PlayerActivity

/**
 * Fetches the stream options for [videoId] and starts playback, or shows why
 * no stream could be resolved.
 */
internal class OpenVideoJob(private val activity: PlayerActivity, private val videoId: String) {
    suspend fun run() {
        try {
            val options = ApiService.fetchUrl(activity, "/api/play/options/" + videoId + "/?no_404=true")
            val videoUrl = StreamUtils.pickVideoUrl(options)
            if (videoUrl.isNullOrEmpty()) {
                // The message is taken from detail first, then from action_reason.name, then from
                // a paid or unpaid text. Only a null detail falls through, so an empty detail
                // string is shown as it is.
                var message = JsonHelper.optString(options, "detail", null)
                if (message == null) {
                    val actionReason = JsonHelper.optJSONObject(options, "action_reason")
                    message = JsonHelper.optString(actionReason, "name", null)
                    if (message.isNullOrEmpty()) {
                        // A missing is_paid key counts as false, so that response gets the generic
                        // no-stream text.
                        message = if (JsonHelper.optBoolean(options, "is_paid", false))
                            "Видео доступно по подписке" else "Ссылка на поток не пришла"
                    }
                }
                activity.showStatus(message)
                return
            }
            // These fields are set before startPlayer is called, so they already hold this video's
            // values when it runs.
            activity.isLive = StreamUtils.isLiveStream(options)
            Log.d("RuTube/Player", "Эфир: " + activity.isLive)
            activity.videoUrl = videoUrl
            activity.videoInfo = options
            activity.startPlayer(videoUrl)
            // View beacons start only after playback started, never when no URL was resolved.
            activity.statsReporter.value.start(videoId, options)
        } catch (e: Exception) {
            Log.e("RuTube/Player", "Плейопции не пришли", e)
            val message = e.message ?: "Не удалось открыть видео"
            activity.showStatus(message)
        }
    }
}
