package app.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The signed-in session. The token and the email live in [prefs] (keys "token" and "email"); the
 * token is handed to ApiService, which sends it with every request. While a code is awaited, the
 * draft (email and verification id) is kept here. Listeners are told about every session change.
 */
object AuthService {

    @JvmField var prefs: SharedPreferences? = null

    /** The email and verification id of a sign-in that waits for its code. */
    @JvmField var draftEmail: String? = null
    @JvmField var draftVerificationId: String? = null

    /** The signed-in user's name and login, as the profile last gave them. */
    @JvmField var cachedName: String? = null
    @JvmField var latestEmail: String? = null

    private var token: String? = null

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun hasToken(): Boolean = !token.isNullOrEmpty()

    /**
     * Restores the saved token and email. The listeners hear of it only when the restored token
     * differs from the one already in memory.
     */
    fun loadSavedSession(context: Context) {
        val saved = prefsOf(context)
        val savedToken = saved.getString("token", null)
        if (savedToken == token) return
        latestEmail = saved.getString("email", null)
        setToken(savedToken)
    }

    /** Stores a token just issued for [email] and makes it the current session. */
    fun saveSession(context: Context, newToken: String, email: String?) {
        prefsOf(context).edit().putString("token", newToken).putString("email", email).apply()
        latestEmail = email
        cachedName = null
        setToken(newToken)
        Log.d("RuTube/Auth", "Вход выполнен: $email")
    }

    /**
     * Reads the signed-in user's name and login. A failure is only logged, so the old values stay.
     */
    suspend fun loadProfile(context: Context) {
        if (!hasToken()) return
        try {
            val profile = ApiService.fetchUrl(context, "/api/accounts/profile/")
            cachedName = JsonHelper.optNonEmptyString(profile, "name")
            latestEmail = JsonHelper.optNonEmptyString(profile, "login") ?: latestEmail
            Log.d("RuTube/Auth", "Профиль: $cachedName ($latestEmail)")
        } catch (e: Exception) {
            Log.w("RuTube/Auth", "Профиль не пришёл: ${e.message}")
        }
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** Ends the session in memory. The saved token and email are left to the caller. */
    fun logout() {
        setToken(null)
    }

    private fun prefsOf(context: Context): SharedPreferences = prefs ?: context.applicationContext
        .getSharedPreferences("rutube_auth", Context.MODE_PRIVATE).also { prefs = it }

    private fun setToken(newToken: String?) {
        token = newToken
        ApiService.authToken = newToken
        ApiService.visitorId = null
        // Subscription states belong to the account, so they are asked for again.
        SubscriptionCache.clear()
        for (listener in listeners) listener()
    }
}
