/*
 * Fetches reaction data for a short on the IO dispatcher. If the same short is still shown, it
 * stores the parsed result on the ShortsView and refreshes its counts. Exceptions are logged at
 * debug level, and the previous reaction stays in place.
 */
package app.ui

import android.util.Log
import app.auth.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ReactionLoader {

    suspend fun load(owner: ShortsView, item: ShortsItem, count: Int) {
        try {
            val context = owner.context
            var url = "/api/v2/reactions/videos/${item.id}"
            if (!url.startsWith("http")) url = "https://rutube.ru$url"
            if (!url.contains("client=")) url += (if (url.contains("?")) "&" else "?") + "client=android"
            val data = withContext(Dispatchers.IO) { ApiService.fetchUrl(context, url) }
            // The view has moved on to another short meanwhile
            if (count != owner.showCount) return
            // updateCounts runs only after reaction has been replaced.
            owner.reaction = owner.parseReaction(data)
            owner.updateCounts(item)
        } catch (e: Exception) {
            Log.d("RuTube/Shorts", "Оценка ролика недоступна: ${e.message}")
        }
    }
}
