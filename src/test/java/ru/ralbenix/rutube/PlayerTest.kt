/*
 * Drives PlayerActivity end to end against the test server: resuming a saved position, the HLS
 * requests, the description panel and watch beacons, the comment, similar and description tabs,
 * reactions, watch-later and share, the live chat, a paid video, quality and fullscreen, and the
 * volume gain heard at the audio output. Each test notes the server's request count as a mark and
 * inspects only requests made after it. The @After step clears the decoder cache and
 * VolumeController.prefs, which would otherwise carry over between tests.
 */
package ru.ralbenix.rutube

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.player.PendingReactions
import app.player.VolumeController
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import ru.ralbenix.rutube.player.PlayerActivity
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class PlayerTest : AppTest() {
    /**
     * Starts the player from a fresh main screen with the catalog id for title, then returns the
     * activity that intent created.
     */
    private fun openPlayer(title: String): PlayerActivity {
        val main = startMain()
        main.startActivity(PlayerActivity.createIntent(main, server.catalog.videoByTitle(title).id, title))
        return follow(main, PlayerActivity::class.java)
    }

    private fun PlayerActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Runs after every test, so a codec registered by one test and the volume state are not seen
     * by the next.
     */
    @After
    fun forgetStandInDecoder() {
        MediaCodecUtil.clearDecoderInfoCache()
        VolumeController.prefs = null
    }

    @Test
    fun homeTabOpensPlayerThatResumesStreamDescribesVideoAndSendsBeacons() {
        val email = "player-home@example.ru"
        signIn(email)
        val v = server.catalog.videoByTitle("Разбор матча: тактика и ошибки")
        // A saved position of 120 s is where the player is expected to start.
        server.watched(email, v.id, 120)
        val main = startMain()
        waitForText({ main.window.decorView }, v.title)
        val mark = server.requests.size
        tapText(main.window.decorView, v.title)
        val p = follow(main, PlayerActivity::class.java)

        // The stream comes through the app's client (so to the stand-in), from the saved 120 s.
        waitUntil("stream at 120 s") { p.player?.currentPosition in 120_000L..125_000L }
        waitUntil("media playlist") { server.requests.drop(mark).any { it.path.startsWith("/hls/${v.id}/") } }
        waitForText({ p.descriptionPanel }, "Возрастной рейтинг: 12+")
        // containsAll ignores order and extra texts, so only the presence of each label is
        // checked.
        assertTrue(texts(p.descriptionPanel).containsAll(listOf(v.title, "Футбольный разбор", "1 млн подписчиков",
            "Подписаться", "2,5 млн просмотров • 16.12.2024", "КАТЕГОРИЯ", "Спорт", v.description)))

        fun beacons() = server.requests.drop(mark).filter { it.path == "/v2/online/${v.id}/" }
        // Exactly one beacon so far, and it carries start=1.
        waitUntil("start beacon") { beacons().size == 1 }
        assertEquals("1", beacons()[0].param("start"))
        // Advancing the main looper by 10 s brings the next beacon, which moves the user's history
        // to 120 + 10 = 130 s.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        waitUntil("beacon after 10 s") { beacons().size == 2 && server.user(email)!!.history[v.id] == 130 }
        // Only the first beacon is marked as a start.
        assertEquals(null, beacons()[1].param("start"))
    }

    @Test
    fun commentsPageByCursorSimilarOpensVideoSubscribeToggles() {
        val email = "player-tabs@example.ru"
        signIn(email)
        val mark = server.requests.size
        val p = openPlayer("Разбор матча: тактика и ошибки")
        // Tab 1's label already shows the server's total before the tab is opened.
        waitUntil("comments count") { (p.tabs.getChildAt(1) as TextView).text == "Комментарии 47" }
        p.tabs.getChildAt(1).performClick()
        for (n in listOf(40, 47)) {
            // Scrolling to the last row asks for the next page by cursor: the list grows to 40,
            // then to the full 47.
            p.comments.setSelection(p.commentAdapter.count - 1)
            waitUntil("$n comments") { p.commentAdapter.count == n }
        }
        // Two cursor requests, one for each page after the first.
        assertEquals(2, server.requests.drop(mark).count { it.path == "/api/comments/video/${p.videoId}" && it.param("cursor") != null })

        p.tabs.getChildAt(2).performClick()
        waitForText({ p.tabContent }, "Лучшие голы тура")
        tapText(p.tabContent, "Лучшие голы тура")
        // Tapping a similar video starts another PlayerActivity from this one.
        assertEquals(server.catalog.videoByTitle("Лучшие голы тура").id, follow(p, PlayerActivity::class.java).videoId)

        p.tabs.getChildAt(0).performClick()
        // Subscribing and unsubscribing each change the server's set for userchannel:1004, the
        // channel shown in the panel.
        tapText(p.descriptionPanel, "Подписаться")
        waitForText({ p.descriptionPanel }, "Вы подписаны")
        assertTrue("userchannel:1004" in server.user(email)!!.subscriptions)
        tapText(p.descriptionPanel, "Вы подписаны")
        waitForText({ p.descriptionPanel }, "Подписаться")
        assertFalse("userchannel:1004" in server.user(email)!!.subscriptions)
    }

    @Test
    fun reactionsToggleWithCountsAndPendingWatchLaterAndShare() {
        val email = "player-react@example.ru"
        signIn(email)
        val mark = server.requests.size
        val p = openPlayer("Три салата к праздничному столу")
        val id = p.videoId
        val like = p.findViewById<TextView>(R.id.info_like_label)
        val dislike = p.findViewById<TextView>(R.id.info_dislike_label)
        // The comments are asked for once the user's reaction has been read.
        waitUntil("counts") { like.text == "390" && server.requests.drop(mark).any { it.path == "/api/comments/video/$id" } }
        p.click(R.id.info_like)
        // Liking adds one to the shown count: 390 → 391.
        waitUntil("liked") { like.text == "391" }
        assertEquals("like", server.user(email)!!.reactions[id])
        // PendingReactions keeps a (like, dislike) offset for this video: (1, 0) after a like.
        assertEquals(1 to 0, PendingReactions.getPending(id))
        p.click(R.id.info_dislike)
        // Switching to dislike removes the like and adds a dislike: like back to 390, dislike 17 →
        // 18.
        waitUntil("disliked") { like.text == "390" && dislike.text == "18" }
        assertEquals("dislike", server.user(email)!!.reactions[id])
        assertEquals(0 to 1, PendingReactions.getPending(id))
        p.click(R.id.info_dislike)
        // Tapping dislike again clears the reaction, and the pending entry is removed rather than
        // kept at (0, 0).
        waitUntil("no reaction") { dislike.text == "17" }
        assertFalse(id in server.user(email)!!.reactions)
        assertFalse(id in PendingReactions.pending)

        p.click(R.id.info_later)
        waitUntil("watch later") { id in server.user(email)!!.watchLater }
        p.click(R.id.info_share)
        // Share starts a chooser that wraps a text intent holding the public video URL.
        val chooser = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://rutube.ru/video/$id/",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun liveStreamShowsChatAndSignedOutActionsOnlyHint() {
        val mark = server.requests.size
        val p = openPlayer("Познавательный ТВ — прямой эфир")
        // A live video's tab 1 is the chat, filled with 25 messages.
        waitUntil("chat") { (p.tabs.getChildAt(1) as TextView).text == "Чат" && p.commentAdapter.count == 25 }
        assertEquals("Всем привет!", p.commentAdapter.items[0].text)
        // Live video is fetched from the hls-live path instead of hls.
        waitUntil("live playlist") { server.requests.drop(mark).any { it.path.startsWith("/hls-live/${p.videoId}/") } }
        val status = p.findViewById<TextView>(R.id.player_status)
        // Signed out, the like button only writes a hint to the status line, checked at once with
        // no wait.
        p.click(R.id.info_like)
        assertEquals("Войдите в аккаунт, чтобы оценивать видео", status.text)
        // Download is refused for a live stream with its own status message.
        p.click(R.id.player_download)
        assertEquals("Прямой эфир скачать нельзя", status.text)
    }

    @Test
    fun paidFilmSaysWhyAndStartsNoPlayer() {
        val p = openPlayer("Документальный фильм «Север»")
        val status = p.findViewById<TextView>(R.id.player_status)
        waitUntil("reason") { status.text == "Видео доступно по подписке" }
        // No player is created at all for a video that is not available.
        assertNull(p.player)
    }

    @Test
    fun qualityPickerLocksHeightAndFullscreenLeavesOnBack() {
        val p = openPlayer("Лучшие голы тура")
        // Polled every 10 ms; the picker is opened only once the selector has mapped tracks.
        waitUntil("tracks", tickMs = 10) { p.trackSelector?.currentMappedTrackInfo != null }
        val quality = p.findViewById<TextView>(R.id.player_quality)
        quality.performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Auto comes first, then the two heights.
        assertEquals(listOf("Авто", "360p", "720p"), dialog.items.map { it.toString() })
        // Picking 720p locks quality and caps the selector at height 720.
        dialog.clickOnItem(2)
        assertTrue(p.qualityLocked)
        assertEquals("720p", quality.text)
        assertEquals(720, p.trackSelector!!.parameters.maxVideoHeight)

        val actions = p.findViewById<View>(R.id.player_actions)
        // Fullscreen asks for sensor landscape and hides the action row.
        p.click(R.id.exo_fullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.requestedOrientation)
        assertEquals(View.GONE, actions.visibility)
        // Back in fullscreen leaves fullscreen instead of finishing the activity.
        p.onBackPressed()
        assertFalse(p.isFinishing)
        assertEquals(View.VISIBLE, actions.visibility)
    }

    @Test
    fun volumeKeyRaisesGainThatTheAudioChainApplies() {
        // A stand-in AAC decoder whose every sample is 1000; the AudioTrack hears what the chain made of it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build())
        // Each decoded buffer is filled with 16-bit little-endian samples of 1000, so any other
        // value heard at the AudioTrack comes from the app's gain.
        ShadowMediaCodec.addDecoder("test.aac", ShadowMediaCodec.CodecConfig(8192, 2048) { _, out ->
            out.order(ByteOrder.LITTLE_ENDIAN)
            while (out.remaining() >= 2) out.putShort(1000)
        })
        // Players left running by earlier tests may have read the codec list already.
        for (cache in listOf("sAllCodecInfos", "sRegularCodecInfos")) ReflectionHelpers.setStaticField(MediaCodecList::class.java, cache, null)
        // Together with the static fields above, this makes the newly added codec visible to the
        // player.
        MediaCodecUtil.clearDecoderInfoCache()
        val heard = CopyOnWriteArrayList<Short>()
        // Every 16-bit sample written to an AudioTrack is collected in a CopyOnWriteArrayList,
        // which tolerates writes from another thread while the test reads it.
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            while (b.remaining() >= 2) heard.add(b.short)
        }
        // With prefs cleared the gain starts from its default; hearing 2500 means 1000 × 2.5.
        VolumeController.prefs = null
        val p = openPlayer("Как устроена Вселенная")
        waitUntil("boosted audio", tickMs = 10) { heard.contains(2500) }
        val audio = p.getSystemService(AudioManager::class.java)
        // With the system stream already at its maximum, the volume-up key is consumed and the
        // gain rises to 2.75, heard as 2750.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        waitUntil("gain 2.75 heard", tickMs = 10) { heard.contains(2750) }
        // Releasing the player stops its audio output before the next test.
        p.releasePlayer()
    }
}
