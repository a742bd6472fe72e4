/*
 * Tests MainActivity's header, bottom navigation and key handling. The bell dot follows the
 * signed-in user's unread notifications and stays hidden when signed out. Tab views are built once
 * and reused, and back returns to home before leaving. Volume-up at the system maximum raises
 * VolumeController's boost instead of the stream volume.
 */
package ru.ralbenix.rutube

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.player.VolumeController
import app.ui.MineView
import app.ui.VideoDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import ru.ralbenix.rutube.ui.NotificationsActivity

class MainActivityTest : AppTest() {
    @Test
    fun bellDotShowsUnreadNotificationsOfSignedInUser() {
        signIn("bell@example.ru")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val dot = main.findViewById<View>(R.id.header_bell_dot)
        // The dot shows once unread notifications have loaded. Opening the notifications screen
        // reads them, and the resume makes the activity check again, which hides the dot.
        waitUntil("the bell dot") { dot.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.header_bell).performClick()
        follow(main, NotificationsActivity::class.java)
        waitUntil("notifications read") { server.requests.any { it.path == "/api/v2/notifications/" && it.status == 200 } }
        controller.pause().resume()
        waitUntil("the dot hidden once all are read") { dot.visibility == View.GONE }
    }

    @Test
    fun signedOutShowsNoDot() {
        val main = startMain()
        waitForText({ main.window.decorView }, "Популярное")
        assertEquals(View.GONE, main.findViewById<View>(R.id.header_bell_dot).visibility)
        // The wordmark's letters are separated by U+200A hair spaces.
        assertEquals("R\u200AU\u200AT\u200AU\u200AB\u200AE", main.findViewById<TextView>(R.id.wordmark).text.toString())
    }

    @Test
    fun tabsAreBuiltOnceAndBackReturnsHomeBeforeLeaving() {
        val main = startMain()
        val nav = main.findViewById<ViewGroup>(R.id.bottom_nav)
        val section = main.findViewById<FrameLayout>(R.id.section)
        assertEquals(listOf("Главная", "Shorts", "Подписки", "Моё"), texts(nav))
        val home = section.getChildAt(0)
        assertTrue(home is VideoDetailFragment)
        nav.getChildAt(3).performClick()
        val mine = section.getChildAt(0)
        assertTrue(mine is MineView)
        nav.getChildAt(0).performClick()
        // assertSame shows a tab's view is kept and put back, not rebuilt, and childCount shows
        // only one tab sits in the section at a time.
        assertSame(home, section.getChildAt(0))
        nav.getChildAt(3).performClick()
        assertSame(mine, section.getChildAt(0))
        assertEquals(1, section.childCount)

        // The first back from another tab switches to home and keeps the activity; only a back on
        // home finishes it.
        main.onBackPressed()
        assertSame(home, section.getChildAt(0))
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun volumeKeysAtSystemMaximumRaiseTheBoost() {
        // Clearing the static prefs makes VolumeController read its saved gain again, so no gain
        // is kept from an earlier test.
        VolumeController.prefs = null
        val main = startMain()
        val audio = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
        assertTrue(main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(2.75f, VolumeController.gain)
        // The key-up is consumed too, and clears lastKeyCode to 0; the new gain is already saved
        // under "gain" in "rutube_player".
        assertTrue(main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(0, VolumeController.lastKeyCode)
        assertEquals(2.75f, context.getSharedPreferences("rutube_player", Context.MODE_PRIVATE).getFloat("gain", 0f))

        // One step below the maximum, volume-up is left to the system and the boost stays put.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(2.75f, VolumeController.gain)
    }
}
