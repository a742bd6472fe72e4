package app.auth

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Subscription state of channels, keyed by their subscription card path (an absolute URL counts as
 * its path). A path not seen yet is asked of the server once; subscribing and unsubscribing update
 * the stored state.
 */
object SubscriptionCache {

    private val states = ConcurrentHashMap<String, Boolean>()

    fun setSubscribed(url: String, subscribed: Boolean) {
        states[keyOf(url)] = subscribed
    }

    /**
     * A failed request counts as not subscribed and is not remembered, so the next call asks again.
     */
    suspend fun contains(context: Context, path: String): Boolean {
        states[keyOf(path)]?.let { return it }
        return try {
            val card = ApiService.fetchUrl(context, path)
            val subscribed = JsonHelper.optBoolean(card, "is_subscribed", false)
            states[keyOf(path)] = subscribed
            subscribed
        } catch (e: Exception) {
            Log.w("RuTube/Api", "Подписка не проверена: ${e.message}")
            false
        }
    }

    private fun keyOf(url: String): String =
        if (url.startsWith("http")) Uri.parse(url).path ?: url else url

    fun clear() {
        states.clear()
    }
}
