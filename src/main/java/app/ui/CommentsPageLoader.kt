/*
 * Loads a further comments page from a given URL and appends it while the same short is still
 * shown; failures are only logged.
 */
package app.ui

import android.util.Log
import app.auth.ApiService

object CommentsPageLoader {

    suspend fun load(owner: ShortsView, url: String, count: Int) {
        try {
            val json = ApiService.getWithClient(owner.context, url)
            // The view has moved on to another short meanwhile
            if (count != owner.showCount) return
            owner.appendComments(json)
        } catch (e: Exception) {
            Log.w("RuTube/Shorts", "Следующая страница комментариев не пришла", e)
        } finally {
            // Clearing this in finally allows another page request after success, a stale result
            // or an error.
            owner.loadingMore = false
        }
    }
}
