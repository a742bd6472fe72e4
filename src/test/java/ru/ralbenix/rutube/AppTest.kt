package ru.ralbenix.rutube

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.auth.AuthService
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ApiServer

/**
 * Base of the app's tests: one stand-in API server for the run, the app pointed at it through the
 * `rutube.api` setting, and the few steps a test takes the way a user does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: ApiServer by lazy { ApiServer().start() }
    }

    @Before
    fun pointAtServer() {
        System.setProperty("rutube.api", server.baseUrl)
        server.clearFailures()
        // The session object outlives Robolectric's per-test application: forget the old one.
        AuthService.prefs = null
        AuthService.logout()
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Saves a session for a new user of the server, as a finished sign-in leaves it. */
    fun signIn(email: String): String {
        val token = server.tokenFor(email)
        context.getSharedPreferences("rutube_auth", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("email", email).commit()
        return token
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Builds the activity that [from] started last, which must be of class [cls]. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper while background work goes on, until [done] holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 20_000, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            looper.idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Texts of the shown TextViews under [root], in tree order. */
    fun texts(root: View): List<String> {
        val found = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) found.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return found
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun waitForText(root: () -> View, text: String) =
        waitUntil("\"$text\"") { texts(root()).any { it.contains(text) } }
}
