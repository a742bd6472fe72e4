package ru.ralbenix.rutube.player

import android.util.Log
import app.auth.ApiService
import app.player.PendingReactions

/**
 * Sends or removes an account reaction on the watched video.
 * */
class ToggleReactionTask(
    private val isRemoving: Boolean,
    private val activity: PlayerActivity,
    private val reaction: String
) {
    suspend fun run() {
        try {
            if (isRemoving) {
                // The server call comes first, so local state changes only if it succeeds.
                ApiService.removeReaction(activity, activity.videoId)
            } else {
                ApiService.addReaction(activity, activity.videoId, reaction)
            }
            // Keep the like/dislike counters in step with the reaction change.
            val prev = activity.userReaction
            activity.userReaction = if (isRemoving) null else reaction
            activity.likeCount += PendingReactions.countDelta(prev, activity.userReaction, "like")
            activity.dislikeCount += PendingReactions.countDelta(prev, activity.userReaction, "dislike")
            // Records the change the server may not count yet; loadVotes adds it back on top of
            // fresh counts.
            PendingReactions.update(activity.videoId, prev, activity.userReaction)
            // Update both count buttons — changing one reaction can clear the other.
            activity.updateReactionButtons()
            Log.d(PlayerActivity.TAG, "Отправлено $reaction${if (isRemoving) " (снятие)" else " (установка)"}")
        } catch (e: Exception) {
            // On failure the reaction and counters stay unchanged.
            Log.w(PlayerActivity.TAG, "Оценка не отправлена", e)
            activity.showStatus("Не удалось поставить оценку")
        }
    }
}
