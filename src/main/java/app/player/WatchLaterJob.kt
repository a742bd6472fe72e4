/*
 * Posts the current videoId to the watch-later endpoint with no body. The button tint changes only
 * after the post returns without throwing.
 */
package app.player

import android.util.Log
import app.auth.ApiService
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.player.PlayerActivity
import ru.ralbenix.rutube.ui.IconView

/**
 * Adds the current video to the "watch later" playlist and tints the button
 * red.
 */
internal class WatchLaterJob(private val activity: PlayerActivity) {
    suspend fun run() {
        try {
            ApiService.sendPost(activity, "/api/playlist/future/video/" + activity.videoId + "/", null)
            activity.findViewById<IconView>(R.id.info_later_icon).setTint(
                activity.getResources().getColor(R.color.rutube_red))
            Log.d("RuTube/Player", "Видео отложено")
        } catch (e: Exception) {
            // A failure is only logged, and the icon keeps its previous tint.
            Log.w("RuTube/Player", "Не удалось отложить", e)
        }
    }
}
