/*
 * Checks the Mine tab against the server's data: history tiles built from watched positions, their
 * progress bars, taps that open the player and other screens, and the signed-out and
 * failed-history states. mineTab, also used by other tests, switches tabs by clicking a bottom bar
 * child and reads whatever view the section frame then holds, so it needs a started MainActivity.
 */
package ru.ralbenix.rutube

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.ui.MineView
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ralbenix.rutube.player.PlayerActivity
import ru.ralbenix.rutube.ui.AccountActivity
import ru.ralbenix.rutube.ui.DownloadsActivity

/** Opens the Mine tab of this main screen. */
fun MainActivity.mineTab(): MineView {
    // Child 3 of the bottom bar is the Mine tab; the click replaces the section frame's first
    // child at once, which the next line relies on.
    findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(3).performClick()
    return findViewById<FrameLayout>(R.id.section).getChildAt(0) as MineView
}

class MineTabTest : AppTest() {
    @Test
    fun mineShowsHistoryTilesAndItsMenuOpensTheScreens() {
        val email = "mine@example.ru"
        signIn(email)
        val watched = listOf("Борщ за 30 минут: простой рецепт" to 150, "Блины на молоке — тонкие и без комочков" to 520,
            "Полка из фанеры за вечер" to 780).map { (title, at) -> server.catalog.videoByTitle(title) to at }
        watched.forEach { (video, at) -> server.watched(email, video.id, at) }
        val main = startMain()
        val mine = main.mineTab()
        // Waiting for the last tile's text means the history has loaded before the row is read.
        waitForText({ mine }, "Осталось 10 мин")

        // The tiles' row is the grandparent of the first title found, so each direct child of that
        // row is one tile.
        val row = mine.findViewById<TextView>(R.id.history_title).parent.parent as ViewGroup
        val tiles = (0 until row.childCount).map(row::getChildAt)
        fun tileTexts(id: Int) = tiles.map { it.findViewById<TextView>(id).text.toString() }
        // Tiles list the history newest first, the reverse of the order it was recorded in.
        assertEquals(watched.reversed().map { it.first.title }, tileTexts(R.id.history_title))
        // A finished video shows its channel instead of time left: 780 s of 13:00 is all of it;
        // 545 − 520 = 25 s reads as under a minute; 754 − 150 = 604 s reads as 10 min.
        assertEquals(listOf("Мастерская Петровича", "Осталось меньше минуты", "Осталось 10 мин"), tileTexts(R.id.history_left))
        assertEquals(listOf("13:00", "9:05", "12:34"), tileTexts(R.id.history_duration))
        val full = mine.dpToPx(230)
        // Each bar is 230 dp scaled by watched over duration and truncated: 780/780 fills it,
        // 520/545 and 150/754 give the others.
        assertEquals(listOf(full, (full * 520f / 545).toInt(), (full * 150f / 754).toInt()),
            tiles.map { it.findViewById<View>(R.id.history_watched).layoutParams.width })
        // The third tile is the oldest entry, watched[0].
        tiles[2].performClick()
        assertEquals(watched[0].first.id, main.startedScreen(PlayerActivity::class.java).getStringExtra("video_id"))

        tapText(mine, "Скачанные")
        main.startedScreen(DownloadsActivity::class.java)
        tapText(mine, "Аккаунт")
        main.startedScreen(AccountActivity::class.java)
    }

    @Test
    fun mineAsksToSignInAndShowsAFailedHistory() {
        val out = startMain().mineTab()
        waitForText({ out }, context.getString(R.string.need_sign_in))

        signIn("mine-failed@example.ru")
        server.fail("/api/video/history/", 500, "История недоступна")
        val failed = startMain().mineTab()
        // The error joins a fixed heading with the HTTP code and the server's message on a second
        // line.
        waitForText({ failed }, "Не удалось загрузить\nHTTP 500: История недоступна")
    }
}
