/*
 * Checks the notifications screen opened from the header bell: a signed-in user's list puts the
 * newest video of a channel just subscribed to above the server's other entries, and a signed-out
 * user gets the sign-in prompt without any request for the list.
 */
package ru.ralbenix.rutube

import android.view.View
import app.auth.ApiService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ralbenix.rutube.ui.NotificationsActivity

class NotificationsTest : AppTest() {
    /**
     * follow returns the activity this click started, so the bell must start NotificationsActivity
     * directly.
     */
    private fun openFrom(main: MainActivity): NotificationsActivity {
        main.findViewById<View>(R.id.header_bell).performClick()
        return follow(main, NotificationsActivity::class.java)
    }

    @Test
    fun signedInUserSeesTheList() {
        signIn("notify-list@example.ru")
        val main = startMain()
        // Subscribing before the screen opens is what puts channel 1003's latest video first.
        runBlocking { ApiService.subscribeTo(main, "/api/subscription/card/userchannel/1003") }
        val latest = server.catalog.videosOf(server.catalog.channel(1003)!!)[0].title
        val list = openFrom(main)
        waitForText({ list.list }, "Добро пожаловать!")
        assertEquals(listOf(latest, "Дороги России", "Добро пожаловать!"), texts(list.list).take(3))
    }

    @Test
    fun signedOutSeesTheSignInPrompt() {
        // Counting this endpoint's requests before and after shows the signed-out screen never
        // asks for the list.
        val before = server.requests.count { it.path == "/api/v2/notifications/" }
        val list = openFrom(startMain())
        waitForText({ list.statusView }, list.getString(R.string.need_sign_in))
        assertEquals(before, server.requests.count { it.path == "/api/v2/notifications/" })
    }
}
