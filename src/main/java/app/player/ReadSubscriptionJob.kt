package app.player

import app.auth.SubscriptionCache
import ru.ralbenix.rutube.player.PlayerActivity

/** Reads the subscription state for the channel and updates the subscribe button. */
internal class ReadSubscriptionJob(private val activity: PlayerActivity, private val subscriptionPath: String) {
    suspend fun run() {
        // Read from the local subscription cache; no request is sent here.
        activity.isSubscribed = SubscriptionCache.contains(activity, subscriptionPath)
        activity.updateSubscribeButton()
    }
}
