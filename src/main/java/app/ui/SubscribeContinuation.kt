/*
 * Toggles the subscription to one path, choosing unsubscribe or subscribe from the activity's
 * current flag, then flips that flag and refreshes its button.
 */
package app.ui

import android.util.Log
import app.auth.ApiService
import kotlinx.coroutines.CoroutineScope
import ru.ralbenix.rutube.ui.FeedActivity

class SubscribeContinuation(val activity: FeedActivity, val subscriptionPath: String) :
        suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      if (activity.subscribed) {
        ApiService.unsubscribeFrom(activity, subscriptionPath)
      } else {
        ApiService.subscribeTo(activity, subscriptionPath)
      }
      // This is reached only if the request did not throw. Otherwise the flag and button stay
      // unchanged and only a warning is logged.
      activity.subscribed = !activity.subscribed
      activity.updateSubscribeButton()
      Log.d(
              "RuTube/Feed2",
              (if (activity.subscribed) "Подписка" else "Отписка") + ": " + subscriptionPath,
      )
    } catch (e: Exception) {
      Log.w("RuTube/Feed2", "Подписка не изменилась", e)
    }
  }
}
