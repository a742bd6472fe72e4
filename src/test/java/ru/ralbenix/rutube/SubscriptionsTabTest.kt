/*
 * Checks the Subscriptions tab: the combined feed of the user's channels, selecting and
 * deselecting a channel in the strip, pull to refresh after a new subscription, opening a video,
 * and the signed-out prompt. videosOf rebuilds the expected order from the server catalog, so the
 * assertions follow the catalog's contents.
 */
package ru.ralbenix.rutube

import android.view.View
import android.widget.FrameLayout
import app.ui.SubscriptionsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.ralbenix.rutube.player.PlayerActivity

class SubscriptionsTabTest : AppTest() {
    private fun openTab(main: MainActivity): SubscriptionsView {
        tapText(main.window.decorView, main.getString(R.string.tab_subscriptions))
        return main.findViewById<FrameLayout>(R.id.section).getChildAt(0) as SubscriptionsView
    }

    /** The channels' ordinary videos, newest first, as the server has them. */
    private fun videosOf(vararg ids: Int) = ids.flatMap { server.catalog.videosOf(server.catalog.channel(it)!!) }
        .filter { !it.isShort && !it.isLive }.sortedByDescending { it.created }.map { it.title }

    @Test
    fun stripFeedChannelSelectionRefreshAndPlayer() {
        val email = "subs-tab@example.ru"
        signIn(email)
        server.user(email)!!.subscriptions.addAll(listOf("userchannel:1001", "userchannel:1003"))
        val main = startMain()
        val subs = openTab(main)
        // The feed matches when both channels' videos are interleaved newest first.
        waitUntil("the combined feed") { subs.adapter.videoTitles == videosOf(1001, 1003) }
        assertTrue(texts(subs).containsAll(listOf("Кухня у Марины", "Дороги России")))

        // Tapping a channel in the strip filters the feed to it and shows its header and shorts.
        tapText(subs, "Дороги России")
        waitUntil("the channel's shorts") { subs.shortsSection.isShown }
        assertEquals(videosOf(1003), subs.adapter.videoTitles)
        assertEquals(listOf("Дороги России", "4 тыс подписчиков"), texts(subs.headerRow))
        assertEquals(listOf("Shorts", "Рассвет над Эльбрусом"), texts(subs.shortsSection))

        // Tapping the selected channel again clears the selection and brings back the combined
        // feed.
        tapText(subs, "Дороги России")
        assertEquals(View.GONE, subs.headerRow.visibility)
        assertEquals(View.GONE, subs.shortsSection.visibility)
        assertEquals(videosOf(1001, 1003), subs.adapter.videoTitles)

        // The new subscription exists only on the server, so only the pull can show it.
        server.user(email)!!.subscriptions.add("userchannel:1005")
        pull(subs)
        waitUntil("the new channel after a pull") { subs.adapter.videoTitles == videosOf(1001, 1003, 1005) }

        val first = subs.adapter.videoTitles[0]
        tapText(subs, first)
        // The tap starts the player from the main activity with that video's id.
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(server.catalog.videoByTitle(first).id, player.getStringExtra("video_id"))
    }

    @Test
    fun signedOutShowsTheSignInPrompt() {
        val before = server.requests.count { it.path == "/api/subscription/cards/" }
        val main = startMain()
        val subs = openTab(main)
        waitForText({ subs }, main.getString(R.string.need_sign_in))
        // The unchanged count shows the tab sends no request when signed out.
        assertEquals(before, server.requests.count { it.path == "/api/subscription/cards/" })
    }
}
