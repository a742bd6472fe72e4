/*
 * Base class every test extends. Before each test it points the app at the shared server, clears
 * the server's failures and the saved session, and starts tracking activity lifecycle states.
 * After each test it tears down the activities still open, newest first, and waits for server and
 * image work to drain. In between, tests use startMain, follow, waitUntil and texts to drive
 * screens through Robolectric's paused main looper.
 */
package ru.ralbenix.rutube

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.auth.AuthService
import app.ui.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import java.util.concurrent.TimeUnit

/**
 * Base of the app's tests: one stand-in API server for the run, the app pointed at it through the
 * `rutube.api` setting, and the few steps a test takes the way a user does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * Lazy and in the companion, so one server starts on first use and is shared by every test
         * class in the run.
         */
        val server: ApiServer by lazy { ApiServer().start() }
    }

    @Before
    fun pointAtServer() {
        System.setProperty("rutube.api", server.baseUrl)
        server.clearFailures()
        // The session object outlives Robolectric's per-test application: forget the old one.
        AuthService.prefs = null
        AuthService.logout()
        (context as Application).registerActivityLifecycleCallbacks(screens)
    }

    /** Screens still open, with their state: 0 created, 1 started, 2 resumed. */
    private val open = LinkedHashMap<Activity, Int>()
    private val screens = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, state: android.os.Bundle?) { open[a] = 0 }
        override fun onActivityStarted(a: Activity) { open[a] = 1 }
        override fun onActivityResumed(a: Activity) { open[a] = 2 }
        override fun onActivityPaused(a: Activity) { open[a] = 1 }
        override fun onActivityStopped(a: Activity) { open[a] = 0 }
        override fun onActivitySaveInstanceState(a: Activity, state: android.os.Bundle) {}
        override fun onActivityDestroyed(a: Activity) { open.remove(a) }
    }

    /**
     * Closes what the test left open (players stop, scopes are cancelled) and lets background work
     * end, so that nothing of this test reaches the main looper of the next one.
     */
    @After
    fun closeScreens() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Newest first; each activity goes down only through the steps its recorded state still
        // needs, so state 1 gets stop and destroy but no pause.
        for ((activity, state) in open.entries.reversed()) {
            if (state == 2) instrumentation.callActivityOnPause(activity)
            if (state >= 1) instrumentation.callActivityOnStop(activity)
            instrumentation.callActivityOnDestroy(activity)
        }
        // Reads ImageLoader's thread pool directly; the wait fails after the default 20 s.
        waitUntil("background work to end") {
            server.busy == 0 && ImageLoader.loaderPool.activeCount == 0 && ImageLoader.loaderPool.queue.isEmpty()
        }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Saves a session for a new user of the server, as a finished sign-in leaves it. */
    fun signIn(email: String): String {
        // The token comes from the server for this email; commit stores it at once, so the next
        // activity built already sees the session.
        val token = server.tokenFor(email)
        context.getSharedPreferences("rutube_auth", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("email", email).commit()
        return token
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Builds the activity that [from] started last, which must be of class [cls]. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so a second follow from the same
        // activity needs another start.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Runs the main looper while background work goes on, until [done] holds. The fake clock stands
     * still unless [tickMs] > 0: then it moves on by that much each round, for threads that wait on
     * it (ExoPlayer's playback thread schedules its next step in SystemClock time).
     */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 20_000, tickMs: Long = 0, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idleFor moves the fake clock on and runs what falls due; idle runs only what is
            // already due.
            if (tickMs > 0) looper.idleFor(tickMs, TimeUnit.MILLISECONDS) else looper.idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            // A real sleep lets background threads progress; the deadline uses the wall clock, not
            // the paused fake one.
            Thread.sleep(20)
        }
    }

    /**
     * Holds the main looper until the server has answered a request for a path starting with
     * [prefix], made after its first [since] requests: the app takes that answer in only later.
     */
    fun answeredWhileHeld(since: Int, prefix: String) {
        val deadline = System.currentTimeMillis() + 20_000
        // Leaves the main looper alone: it waits until no request is in flight and a matching
        // request appears after the first since requests.
        while (server.busy > 0 || server.requests.drop(since).none { it.path.startsWith(prefix) }) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $prefix")
            Thread.sleep(10)
        }
    }

    /** Texts of the shown TextViews under [root], in tree order. */
    fun texts(root: View): List<String> {
        val found = ArrayList<String>()
        fun walk(view: View) {
            // A view hidden by itself or by an ancestor drops out with its whole subtree; blank
            // texts are skipped too.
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
