/*
 * Checks three media rules with plain Robolectric and no test server. StreamUtils picks a stream
 * URL from a video's JSON. detectMaxResolution reads the AVC decoders registered with
 * MediaCodecList. VolumeController steps the boost gain within its limits when volume keys come at
 * the system maximum.
 */
package ru.ralbenix.rutube

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.KeyEvent
import app.player.StreamUtils
import app.player.VolumeController
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    @Test
    fun streamUrlChoiceAndDecoderCeiling() {
        fun url(json: String) = StreamUtils.pickVideoUrl(JSONObject(json))
        // The balancer's m3u8 comes first. An empty one falls to the balancer's default, even when
        // a live URL exists. Next comes the first non-empty live HLS URL, and null when there is
        // none.
        assertEquals("a", url("""{"video_balancer":{"m3u8":"a","default":"b"}}"""))
        assertEquals("b", url("""{"video_balancer":{"m3u8":"","default":"b"},"live_streams":{"hls":[{"url":"c"}]}}"""))
        assertEquals("c", url("""{"video_balancer":{},"live_streams":{"hls":[{"url":""},{"url":"c"}]}}"""))
        assertNull(url("""{"video_balancer":{},"live_streams":{"hls":[]}}"""))

        fun avc(name: String, encoder: Boolean, profile: Int, level: Int) = ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                    .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                    .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level }))
                    .setColorFormats(intArrayOf(21)).build()).build())
        // An encoder and a Baseline-only decoder, both of level 5, do not count; Main profile level 3.1 gives 720.
        avc("enc", true, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel5)
        avc("baseline", false, CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel5)
        avc("main", false, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel31)
        // MediaCodecList keeps its codec list in this static field; clearing it makes the list be
        // built again from the codecs just added.
        ReflectionHelpers.setStaticField(MediaCodecList::class.java, "sRegularCodecInfos", null)
        assertEquals(720, StreamUtils.detectMaxResolution())
    }

    @Test
    fun volumeKeysStepGainWithinLimits() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val saved = activity.getSharedPreferences("rutube_player", Context.MODE_PRIVATE)
        // With prefs cleared, VolumeController reads this saved gain of 3.
        saved.edit().putFloat("gain", 3f).commit()
        VolumeController.prefs = null
        val audio = activity.getSystemService(AudioManager::class.java)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        fun key(code: Int) = VolumeController.onVolumeKey(activity, code)

        // Below the system maximum the key is not consumed and the gain stays 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0)
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(3f, VolumeController.gain)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
        // From 3, four steps of 0.25 give 3.25, 3.5, 3.75 and 4. A fifth press is refused at 4,
        // and the toast shows the gain as 400 %.
        repeat(4) { assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP)) }
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(4f, saved.getFloat("gain", 0f))
        assertEquals("Громкость 400 %", ShadowToast.getTextOfLatestToast())
        // Twelve steps of 0.25 bring 4 down to 1; a thirteenth is refused at that floor.
        // lastKeyCode then holds the last volume key, and other keys are not consumed.
        repeat(12) { assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN)) }
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(1f, VolumeController.gain)
        assertEquals(KeyEvent.KEYCODE_VOLUME_DOWN, VolumeController.lastKeyCode)
        assertFalse(key(KeyEvent.KEYCODE_ENTER))
        VolumeController.prefs = null
    }
}
