package app.ui

import android.util.Log
import app.model.ChannelInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Started when a channel is selected in the subscriptions strip: its videos, then its profile for
 * the header, then its shorts. A failed step is logged and the next one still runs.
 */
class SubscriptionSelectCoroutine(val channel: ChannelInfo, val view: SubscriptionsView) :
        suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      view.loadChannelVideos(channel)
    } catch (e: Exception) {
      Log.w("RuTube/Subs", "Видео канала не пришли", e)
    }
    try {
      view.refreshChannelProfile(channel)
    } catch (e: Exception) {
      Log.w("RuTube/Subs", "Профиль канала не пришёл", e)
    }
    try {
      view.loadShorts(channel)
    } catch (e: Exception) {
      Log.w("RuTube/Subs", "Shorts канала не пришли", e)
    }
  }
}
