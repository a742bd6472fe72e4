package app.ui

import android.util.Log
import app.auth.ApiService
import app.player.PendingReactions
import kotlinx.coroutines.CoroutineScope

/**
 * Puts or removes the like on a short. [isLike] and [count] are the state at tap time: a liked
 * short loses its like, any other gets one.
 */
class ShortsLikeCoroutine(
        val isLike: Boolean,
        val owner: ShortsView,
        val item: ShortsItem,
        val count: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      if (isLike) {
        ApiService.removeReaction(owner.context, item.id)
      } else {
        ApiService.addReaction(owner.context, item.id, "like")
      }
      Log.d("RuTube/Shorts", (if (isLike) "Лайк снят: " else "Лайк: ") + item.id)
      // The view has moved on to another short meanwhile; its counts are read again when it is
      // shown.
      if (count != owner.showCount) return
      val previous = owner.reaction
      owner.reaction = if (isLike) null else "like"
      item.likes += PendingReactions.countDelta(previous, owner.reaction, "like")
      owner.updateCounts(item)
    } catch (e: Exception) {
      Log.w("RuTube/Shorts", "Оценка не отправлена", e)
      if (count == owner.showCount) owner.showToast("Не удалось поставить оценку")
    }
  }
}
