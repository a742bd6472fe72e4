/*
 * Checks the list screen for liked, watch-later and history videos: opening it from the Mine tab
 * or directly by kind, tapping a row to play, the sign-in prompt with no reactions request, and
 * the empty and failed states. shown waits for the busy indicator to disappear, so every list read
 * follows a finished load.
 */
package ru.ralbenix.rutube

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import ru.ralbenix.rutube.player.PlayerActivity
import ru.ralbenix.rutube.ui.VideoListActivity

class VideoListTest : AppTest() {
    /**
     * Builds the activity directly with a "kind" extra, bypassing the Mine tab; setup runs it
     * through to resumed.
     */
    private fun openList(kind: String) = Robolectric.buildActivity(VideoListActivity::class.java,
        Intent(context, VideoListActivity::class.java).putExtra("kind", kind)).setup().get()

    private fun fromMine(main: MainActivity, entry: String): VideoListActivity {
        tapText(main.mineTab(), entry)
        return follow(main, VideoListActivity::class.java)
    }

    /**
     * The indicator hiding marks the end of a load, whether it gave rows, nothing or an error.
     */
    private fun shown(list: VideoListActivity): List<String> {
        waitUntil("the list") { !list.busyIndicator.isShown }
        return list.adapter.videoTitles
    }

    @Test
    fun likedWatchLaterAndHistoryListTheUsersVideos() {
        val email = "lists@example.ru"
        signIn(email)
        val v = server.catalog::videoByTitle
        val user = server.user(email)!!
        user.reactions[v("Лучшие голы тура").id] = "like"
        user.reactions[v("Гол через себя").id] = "like"
        user.watchLater.add(v("Золотое кольцо за выходные").id)
        server.watched(email, v("Ремонт старого стула").id, 100)
        val main = startMain()

        val liked = fromMine(main, "Понравилось")
        // Only one of the two liked videos is listed.
        assertEquals(listOf("Лучшие голы тура"), shown(liked))
        // Position 0 with no view is enough to reach the item click listener.
        liked.list.performItemClick(null, 0, 0)
        assertEquals(v("Лучшие голы тура").id, liked.startedScreen(PlayerActivity::class.java).getStringExtra("video_id"))

        assertEquals(listOf("Золотое кольцо за выходные"), shown(fromMine(main, "Смотреть позже")))
        // The history list is opened by kind rather than from the Mine tab.
        val history = openList("history")
        assertEquals(listOf("Ремонт старого стула"), shown(history))
        assertEquals("История просмотра", history.findViewById<TextView>(R.id.list_title).text.toString())
    }

    @Test
    fun listsAskToSignInAndSayWhenEmptyOrFailed() {
        startMain()
        val before = server.requests.size
        val signedOut = openList("liked")
        assertEquals(context.getString(R.string.need_sign_in), signedOut.statusView.text.toString())
        // Signed out, the screen makes no reactions request at all.
        assertTrue(server.requests.drop(before).none { it.path.startsWith("/api/v2/reactions") })

        signIn("lists-empty@example.ru")
        val empty = openList("later")
        shown(empty)
        assertEquals(context.getString(R.string.nothing_here), empty.statusView.text.toString())
        // From here on every history request fails with 502 and this message, shown under the
        // fixed heading.
        server.fail("/api/video/history/", 502, "Нет связи")
        val failed = openList("history")
        shown(failed)
        assertEquals("Не удалось загрузить\nHTTP 502: Нет связи", failed.statusView.text.toString())
    }
}
