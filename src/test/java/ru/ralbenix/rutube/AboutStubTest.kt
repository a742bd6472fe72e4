/*
 * Robolectric tests for two entries opened from the main screen's tab. The about screen must list
 * its rows in order, and a tap on the channel row must start a view intent for its link. The
 * placeholder screen must show the entry's title with its notice, or only the notice when built
 * without an intent.
 */
package ru.ralbenix.rutube

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.ralbenix.rutube.ui.AboutActivity
import ru.ralbenix.rutube.ui.StubActivity

class AboutStubTest : AppTest() {
    /**
     * Starts the main activity and taps the entry in the view mineTab returns; callers then follow
     * the activity that tap started.
     */
    private fun fromMine(entry: String): MainActivity {
        val main = startMain()
        tapText(main.mineTab(), entry)
        return main
    }

    @Test
    fun aboutListsTheAppAndOpensItsLinks() {
        val about = follow(fromMine("О программе"), AboutActivity::class.java)
        assertEquals(listOf("О программе", "Трубач — неофициальный клиент RUTUBE", "Для Android 4.1 и новее",
            "Версия 1.0", "Разработчик — Sampledev", "Канал разработчика", "Профиль на 4PDA", "Поддержать разработку"),
            texts(about))
        tapText(about.window.decorView, "Канал разработчика")
        val link = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://channel.example/sampledev", link.dataString)
    }

    @Test
    fun placeholderShowsTheEntryTitleAndItsNotice() {
        val stub = follow(fromMine("Плейлисты"), StubActivity::class.java)
        assertEquals(listOf("Плейлисты", "Этот раздел пока не перенесён"), texts(stub))
        assertEquals("Плейлисты", stub.title)
        // Built bare, without the intent an entry tap would send, so there is no title to show.
        val untitled = Robolectric.buildActivity(StubActivity::class.java).setup().get()
        assertEquals(listOf("Этот раздел пока не перенесён"), texts(untitled))
    }
}
