/*
 * Stand-in: the start host (not app code). Starts the stand-in API server, points the app at it
 * (system property `rutube.api`), launches MainActivity under Robolectric, lets the first screen
 * load, writes a PNG picture of the screen and prints the texts the screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * The picture goes to the file named by -Dstart.png=FILE (default target/start-screen.png).
 */
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.ralbenix.rutube.MainActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class StartApp {

    @Test
    fun start() {
        ApiServer().start().use { server ->
            System.setProperty("rutube.api", server.baseUrl)
            println("Stand-in API server: ${server.baseUrl}")
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            settle(server)

            val root = activity.window.decorView
            if (root.width == 0 || root.height == 0) {
                val metrics = activity.resources.displayMetrics
                root.measure(
                    View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
                )
                root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
            }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(System.getProperty("start.png") ?: "target/start-screen.png").absoluteFile
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen picture (${root.width}x${root.height}): $file")

            println("Texts on the screen:")
            visibleTexts(root).forEach { println("  $it") }
            println("Requests answered by the stand-in server: ${server.requests.size}")
            server.requests.filter { it.status >= 400 }.forEach { println("  refused: $it") }
            controller.pause().stop().destroy()
        }
    }

    /**
     * Runs the main looper until the app has gone quiet: no request in flight and none new for a
     * while (pictures are decoded after their request, then posted to the main thread).
     */
    private fun settle(server: ApiServer) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 30_000
        var seen = -1
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(100)
            val now = System.currentTimeMillis()
            if (server.busy > 0 || server.requests.size != seen) {
                seen = server.requests.size
                quietSince = now
            } else if (now - quietSince > 2_000) break
        }
        looper.idle()
    }

    /** Texts of the shown TextViews that lie on the screen, top to bottom, left to right. */
    private fun visibleTexts(root: View): List<String> {
        val found = ArrayList<Triple<Int, Int, String>>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView) {
                val text = view.text?.toString()?.trim().orEmpty()
                val rect = Rect()
                if (text.isNotEmpty() && view.getGlobalVisibleRect(rect)) found.add(Triple(rect.top, rect.left, text))
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return found.sortedWith(compareBy({ it.first }, { it.second })).map { it.third.replace('\n', ' ') }
    }
}
