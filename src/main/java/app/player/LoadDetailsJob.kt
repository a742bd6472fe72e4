package app.player

import android.util.Log
import app.auth.ApiService
import ru.ralbenix.rutube.player.PlayerActivity

/**
 * Loads the video metadata, then the vote counts, user reaction, resume
 * position, comments and recommendations. A failure loading the metadata
 * does not stop the rest.
 */
internal class LoadDetailsJob(private val activity: PlayerActivity) {
    suspend fun run() {
        // Only the metadata request is guarded, so its failure still lets the later loads run.
        try {
            val details = ApiService.fetchUrl(activity, "/pangolin/api/mobile/video/" + activity.videoId + "?pepper=")
            val result = if (details != null) details.optJSONObject("result") else null
            val video = result?.optJSONObject("video")
            // Receives null when the response, its "result" or its "video" object is absent.
            activity.renderDescription(video)
        } catch (e: Exception) {
            Log.w("RuTube/Player", "Метаданные не пришли: " + e.message)
        }
        // These loads run one after another in this order, whether or not the metadata arrived.
        activity.loadVotes()
        activity.loadReaction()
        activity.loadPosition()
        activity.loadComments()
        activity.loadSimilar()
    }
}
