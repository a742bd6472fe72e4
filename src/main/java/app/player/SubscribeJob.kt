/*
 * Calls subscribe or unsubscribe according to the activity's cached isSubscribed flag, and flips
 * that flag only after the request returns without throwing.
 */
package app.player

import android.util.Log
import app.auth.ApiService
import ru.ralbenix.rutube.player.PlayerActivity

/** Toggles the channel subscription and refreshes the button state. */
internal class SubscribeJob(private val activity: PlayerActivity, private val subscriptionPath: String) {
    suspend fun run() {
        try {
            if (activity.isSubscribed) ApiService.unsubscribeFrom(activity, subscriptionPath)
            else ApiService.subscribeTo(activity, subscriptionPath)
            // After a failed request the flag and button stay unchanged, so a retry sends the same
            // request.
            activity.isSubscribed = !activity.isSubscribed
            activity.updateSubscribeButton()
            Log.d("RuTube/Player", (if (activity.isSubscribed) "Подписка" else "Отписка") + ": " + subscriptionPath)
        } catch (e: Exception) {
            Log.w("RuTube/Player", "Подписка не изменилась", e)
        }
    }
}
