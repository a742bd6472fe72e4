/*
 * Fetches the next comment page through ApiService, hands the response to the activity to append,
 * and logs how many adapter entries that added; a failure is logged, not rethrown.
 */
package app.player

import android.util.Log
import app.auth.ApiService
import ru.ralbenix.rutube.player.PlayerActivity

class LoadMoreCommentsJob(private val activity: PlayerActivity, private val nextPage: String) {

    suspend fun loadMore() {
        try {
            val before = activity.commentAdapter.count
            val response = ApiService.getWithClient(activity, nextPage)
            activity.appendComments(response)
            Log.d(
                "RuTube/Player",
                "Комментарии: добавлено ${activity.commentAdapter.count - before}"
            )
        } catch (e: Exception) {
            Log.w("RuTube/Player", "Следующая страница комментариев не пришла: ${e.message}")
        } finally {
            // Cleared on success and on failure alike, so the activity can start another page
            // load.
            activity.isLoadingMore = false
        }
    }
}
