/*
 * Checks that a choice on the appearance screen is marked, saved and applied. The choice is
 * reached from the Моё tab. It changes the screen's own ink color, reaches MainActivity after a
 * pause and resume, and reaches any activity built later. The final steps switch the system to
 * night so the light choice can be told apart from the system-following one.
 */
package ru.ralbenix.rutube

import android.os.Looper
import android.widget.TextView
import app.ui.ThemedActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ralbenix.rutube.ui.AppearanceActivity
import ru.ralbenix.rutube.ui.StubActivity

class AppearanceTest : AppTest() {
    private val dayInk = 0xFF14191F.toInt()
    private val nightInk = 0xFFEDF0F3.toInt()

    private fun inkOf(activity: ThemedActivity) = activity.resources.getColor(R.color.ink)

    /**
     * Idling the main looper lets the work the tap posted run before the caller asserts on texts
     * or colors.
     */
    private fun choose(appearance: AppearanceActivity, mode: String) {
        tapText(appearance.window.decorView, mode)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun chosenAppearanceIsSavedAndAppliedToEveryScreen() {
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        tapText(mainController.get().mineTab(), "Оформление")
        val controller = Robolectric.buildActivity(AppearanceActivity::class.java,
            mainController.get().startedScreen(AppearanceActivity::class.java)).setup()
        // drop(1) skips the first text. The check mark sits right after the selected row, so "Как
        // в системе" starts as the choice.
        assertEquals(listOf("Как в системе", "✓", "Светлая", "Тёмная"), texts(controller.get()).drop(1))

        choose(controller.get(), "Тёмная")
        assertEquals(listOf("Как в системе", "Светлая", "Тёмная", "✓"), texts(controller.get()).drop(1))
        assertEquals(nightInk, inkOf(controller.get()))

        mainController.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(nightInk, mainController.get().findViewById<TextView>(R.id.wordmark).currentTextColor)

        // With the system in night, "Светлая" must still give dayInk on a new activity while "Как
        // в системе" gives nightInk, so the saved choice, not the qualifier alone, decides the
        // color.
        RuntimeEnvironment.setQualifiers("+night")
        choose(controller.get(), "Светлая")
        assertEquals(dayInk, inkOf(Robolectric.buildActivity(StubActivity::class.java).setup().get()))
        choose(controller.get(), "Как в системе")
        assertEquals(nightInk, inkOf(Robolectric.buildActivity(StubActivity::class.java).setup().get()))
    }
}
