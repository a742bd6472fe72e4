/*
 * Fetches the first page of comments for a short, has the owning ShortsView append them, then sets
 * the sheet title and any empty-list or failure subtitle. The count argument is the caller's
 * snapshot of owner.showCount, and it is checked again after the network call.
 */
package app.ui

import android.util.Log
import android.view.View
import app.auth.ApiService
import kotlinx.coroutines.CancellationException
import ru.ralbenix.rutube.R

object CommentsCountLoader {

    suspend fun load(owner: ShortsView, item: ShortsItem, count: Int) {
        try {
            val context = owner.context
            val json = ApiService.getVideoComments(context, item.id)
            // The view has moved on to another short meanwhile
            if (count != owner.showCount) return
            val total = owner.appendComments(json)
            // The existing title stays unless the total is positive; for example, 12 gives
            // "Комментарии 12".
            if (total > 0) owner.sheetTitleView.text = "Комментарии $total"
            Log.d("RuTube/Shorts", "Комментариев ${owner.commentsAdapter.count} из $total")
            // This is judged by the adapter rather than the total.
            if (owner.commentsAdapter.count == 0) {
                owner.sheetSubtitleView.text = "Комментариев пока нет"
                owner.sheetSubtitleView.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            // Rethrowing lets coroutine cancellation propagate instead of showing a load failure.
            if (e is CancellationException) throw e
            Log.w("RuTube/Shorts", "Комментарии не пришли", e)
            if (count != owner.showCount) return
            owner.sheetSubtitleView.text = owner.context.getString(R.string.loading_failed)
            owner.sheetSubtitleView.visibility = View.VISIBLE
        }
    }
}
