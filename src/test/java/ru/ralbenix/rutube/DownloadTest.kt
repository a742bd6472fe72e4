/*
 * Runs DownloadService against the test server in two tests. The first starts from the player: the
 * service joins HLS segments into one .ts file and reports it by toast and notification. The
 * notification then opens the downloads screen, whose row hands the file out through a content
 * URI. The second test feeds the service intents directly to check which quality it picks for an
 * asked height and that an encrypted playlist is refused. Each run builds the service with
 * Robolectric, starts one command and polls for its toast.
 */
package ru.ralbenix.rutube

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.auth.DownloadStorage
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import ru.ralbenix.rutube.net.DownloadService
import ru.ralbenix.rutube.player.PlayerActivity
import ru.ralbenix.rutube.ui.DownloadsActivity
import standin.ApiServer
import standin.StandInMedia
import java.io.File

class DownloadTest : AppTest() {
    /**
     * A getter rather than a stored value, so the title is looked up in the catalog of the server
     * belonging to the running test.
     */
    private val charlotte get() = server.catalog.videoByTitle("Шарлотка за минуту")

    /**
     * Matching is by substring, so callers may pass only the start of a message, as the local
     * download helper does with its default "title (".
     */
    private fun toastWith(text: String) = waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    @Test
    fun playerDownloadJoinsSegmentsIntoTsThatDownloadsScreenOpens() {
        // On a device the public folders lie on the external storage that FileProvider's root names.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        val main = startMain()
        main.startActivity(PlayerActivity.createIntent(main, charlotte.id, charlotte.title))
        val p = follow(main, PlayerActivity::class.java)
        waitUntil("stream") { p.player != null }
        p.findViewById<View>(R.id.player_download).performClick()
        // The download button first asks for the write permission. The test grants it and replays
        // the result callback itself, which the system would otherwise deliver.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(p).lastRequestedPermission.requestedPermissions[0])
        shadowOf(p.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        p.onRequestPermissionsResult(81, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val file = File(DownloadStorage.defaultFolder(), "Шарлотка за минуту.ts")
        // The player only starts the service. Building it from the intent the player started and
        // running one command is what performs the download here.
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(p).nextStartedService).create().startCommand(0, 1)
        toastWith("Сохранено: ${file.path}")
        // The service stops itself; its result notification outlives it.
        waitUntil("the service stopped") { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()

        // The player's height is unknown here, so the best quality is joined, segment after segment.
        val q = StandInMedia.quality("720p")!!
        // Ten 6-second segments of a 58-second stream: for it = 0..8, 58 - it * 6 is at least 10,
        // so each length is 6; for it = 9 it is 58 - 54 = 4, the short tail.
        val joined = (0 until 10).map { StandInMedia.segment(q, it.toLong(), minOf(6, 58 - it * 6)) }
            .fold(ByteArray(0)) { all, s -> all + s }
        assertArrayEquals(joined, file.readBytes())
        // The result notification is fetched from the notification manager after the service is
        // destroyed, which shows it outlives the service.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(42)
        assertEquals("Сохранено: ${file.path}", notification.extras.getString(Notification.EXTRA_TEXT))

        val downloads = Robolectric.buildActivity(DownloadsActivity::class.java,
            shadowOf(notification.contentIntent).savedIntent).setup().get()
        val row = downloads.findViewById<LinearLayout>(R.id.downloads_items).getChildAt(0) as TextView
        assertTrue(row.text.startsWith("Шарлотка за минуту.ts\n"))
        row.performClick()
        val view = shadowOf(downloads).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/mp2t", view.type)
        // The data URI is decoded before comparison because the Cyrillic file name is
        // percent-encoded in the intent.
        assertEquals("content://ru.ralbenix.rutube.files/downloads/Шарлотка за минуту.ts", view.data!!.toString().let(android.net.Uri::decode))
        // Without the read grant, the viewing app could not open the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun downloadPicksHeightNotAboveAskedAndRefusesEncryptedStream() {
        startMain()
        val id = charlotte.id
        // Remembers the request count before the run, so only the HLS requests of this download
        // are returned, with the path up to the video id cut off, for example "360p/index.m3u8".
        // The default done text ends with " (" because the saved name carries the asked height, as
        // in "clear (360 p).ts".
        fun download(height: Int, title: String, done: String = "$title ("): List<String> {
            val start = server.requests.size
            Robolectric.buildService(DownloadService::class.java, Intent()
                .putExtra("url", "https://bl.rutube.ru/route/$id.m3u8").putExtra("title", title).putExtra("height", height))
                .create().startCommand(0, 1)
            toastWith(done)
            return server.requests.drop(start).map { it.path }.filter { it.startsWith("/hls/$id/") }.map { it.substringAfterLast("$id/") }
        }
        assertEquals("360p/index.m3u8", download(360, "exact")[0])
        // 480 has no exact quality, so the highest one not above it, 360p, is taken; 1080 likewise
        // falls to the best, 720p.
        assertEquals("360p/index.m3u8", download(480, "below")[0])
        assertEquals("720p/index.m3u8", download(1080, "best")[0])
        // 240 is below every quality, so the lowest one above it is used. The file keeps the asked
        // height in its name but starts with the bytes of the first 360p segment.
        download(240, "lowest above")
        val first = StandInMedia.segment(StandInMedia.quality("360p")!!, 0)
        assertArrayEquals(first, File(DownloadStorage.defaultFolder(), "lowest above (240 p).ts").readBytes().copyOf(first.size))

        // The AES-128 key line makes the service refuse with its message. The same playlist with
        // METHOD=NONE downloads normally, so only a real encryption method is rejected.
        val encrypted = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n#EXTINF:6,\nsegment-0.ts\n#EXT-X-ENDLIST\n"
        server.respond("/hls/$id/360p/index.m3u8", 200, encrypted.toByteArray(), ApiServer.M3U8)
        download(360, "encrypted", "Не удалось скачать: Поток зашифрован, скачать его нельзя")
        server.respond("/hls/$id/360p/index.m3u8", 200, encrypted.replace("AES-128", "NONE").toByteArray(), ApiServer.M3U8)
        download(360, "clear")
        assertArrayEquals(StandInMedia.segment(StandInMedia.quality("360p")!!, 0),
            File(DownloadStorage.defaultFolder(), "clear (360 p).ts").readBytes())
    }
}
