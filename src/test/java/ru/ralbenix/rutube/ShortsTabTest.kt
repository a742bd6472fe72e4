/*
 * Exercises the Shorts tab: the feed plays one short at a time, the overlay's controls pause and
 * move between shorts, likes toggle on the server, comments load in pages and drop late pages, and
 * leaving the tab pauses. The helpers below reach the overlay by child index, so they break if
 * ShortsView adds its children in another order. settled waits for every running load before a tap
 * whose result is checked.
 */
package ru.ralbenix.rutube

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.ui.ShortsView
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShortsTabTest : AppTest() {
    private fun openShorts(): Pair<MainActivity, ShortsView> {
        val main = startMain()
        val nav = main.findViewById<ViewGroup>(R.id.bottom_nav)
        nav.getChildAt(1).performClick()
        val shorts = main.findViewById<ViewGroup>(R.id.section).getChildAt(0) as ShortsView
        // Both the first page and a created player are needed before any control is used.
        waitUntil("first short") { shorts.items.isNotEmpty() && shorts.player != null }
        return main to shorts
    }

    // The overlay's parts, in the order ShortsView adds them.
    private val ShortsView.tapLayer get() = getChildAt(1)
    private fun ShortsView.control(i: Int) = (getChildAt(2) as ViewGroup).getChildAt(i)
    private fun ShortsView.action(i: Int) = (getChildAt(4) as ViewGroup).getChildAt(i)
    /**
     * True when no coroutine started in the view's scope is still running.
     */
    private val ShortsView.settled get() = scope.coroutineContext[Job]!!.children.none()

    @Test
    fun shortsPlayOneByOneWithLikesCommentsAndPauseOnLeaving() {
        val email = "shorts-tab@example.ru"
        signIn(email)
        val goal = server.catalog.videoByTitle("Гол через себя")
        // The like is stored on the server before the tab opens, so this short's reaction loads as
        // "like".
        server.user(email)!!.reactions[goal.id] = "like"
        val mark = server.requests.size
        val (main, shorts) = openShorts()
        val first = server.catalog.videoByTitle("Секрет хрустящей картошки")
        assertEquals(first.id, shorts.items[0].id)
        assertTrue(texts(shorts).contains(first.title))
        waitUntil("first short's stream") { server.requests.drop(mark).any { it.path.startsWith("/hls/${first.id}/") } }
        assertTrue(shorts.player!!.playWhenReady)

        // A tap on the layer pauses; each series of control presses below follows such a tap.
        shorts.tapLayer.performClick()
        assertFalse(shorts.player!!.playWhenReady)
        shorts.control(2).performClick()
        shorts.control(2).performClick()
        // Two steps forward from position 0 land on position 2, the liked short.
        assertEquals(goal.id, shorts.items[shorts.position].id)
        assertTrue(texts(shorts).contains(goal.title))
        shorts.tapLayer.performClick()
        shorts.control(0).performClick()
        // control(0) steps back one.
        assertEquals(1, shorts.position)
        shorts.tapLayer.performClick()
        shorts.control(2).performClick()
        // Reaching position 2 again brings the feed's second page, making 8 items.
        waitUntil("second feed page") { shorts.items.size == 8 }

        val item = shorts.items[shorts.position]
        // Every load of the shown short has ended, so none overwrites the counts after a tap.
        waitUntil("counts and reaction") { shorts.settled && item.likes > 0 && shorts.reaction == "like" }
        // The like button has a background only while liked.
        assertNotNull(shorts.action(0).background)
        val likes = item.likes
        // Unliking lowers the count by one and removes the reaction on the server.
        shorts.action(0).performClick()
        waitUntil("unliked") { item.likes == likes - 1 && shorts.reaction == null }
        assertFalse(goal.id in server.user(email)!!.reactions)
        assertNull(shorts.action(0).background)
        shorts.action(0).performClick()
        waitUntil("liked") { item.likes == likes && shorts.reaction == "like" }
        assertEquals("like", server.user(email)!!.reactions[goal.id])

        shorts.action(2).performClick()
        waitUntil("comments") { shorts.sheetTitleView.text == "Комментарии 47" && shorts.commentsAdapter.count == 20 }
        // The comment list is child 3 of the sheet, which is overlay child 6.
        val list = (shorts.getChildAt(6) as ViewGroup).getChildAt(3) as ListView
        // Scrolling to the end loads pages of 20 until all 47 are there.
        for (n in listOf(40, 47)) {
            list.setSelection(shorts.commentsAdapter.count - 1)
            waitUntil("$n comments") { shorts.commentsAdapter.count == n }
        }
        // A page still on its way when the next short shows is not added to that short's comments.
        shorts.action(2).performClick()
        waitUntil("comments again") { shorts.commentsAdapter.count == 20 }
        val asked = server.requests.size
        // Row 19 is the last of the first page, so this asks for the next one.
        list.setSelection(19)
        shadowOf(Looper.getMainLooper()).idle()
        answeredWhileHeld(asked, "/api/comments/")
        shorts.tapLayer.performClick()
        shorts.control(2).performClick()
        shorts.action(2).performClick()
        // Only the next short's 3 comments are shown once every load has ended.
        waitUntil("the next short's comments") { shorts.settled && shorts.sheetTitleView.text == "Комментарии 3" }
        assertEquals(3, shorts.commentsAdapter.count)

        main.findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(0).performClick()
        // Switching to the first tab pauses the player.
        assertFalse(shorts.player!!.playWhenReady)
    }

    @Test
    fun signedOutLikeOnlyShowsToast() {
        val (_, shorts) = openShorts()
        shorts.action(0).performClick()
        // The toast view is shown with the sign-in hint.
        assertEquals(View.VISIBLE, shorts.toastView.visibility)
        assertEquals("Войдите в аккаунт, чтобы оценивать ролики", shorts.toastView.text)
    }
}
