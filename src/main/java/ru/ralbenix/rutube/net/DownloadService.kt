/*
 * Downloads one HLS video at a time in a foreground service and writes all its segments, in
 * playlist order, into a single .ts file. onStartCommand reads the url, title and height extras,
 * marks the service busy, goes foreground and launches downloadVideo on an IO coroutine.
 * downloadVideo picks a variant with selectPlaylistUrl, lists segment URLs with parseSegments, and
 * streams each segment through requestBody into the output, updating one notification as it goes.
 * The isDownloading flag is shared between the start path and the coroutine, and only
 * downloadVideo's finally block clears it before detaching the notification and stopping the
 * service.
 */
package ru.ralbenix.rutube.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.ServiceCompat

import app.auth.ApiService
import app.auth.DownloadStorage
import app.auth.HttpClientProvider
import app.auth.RutubeHeaders

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.ResponseBody

import java.io.IOException
import java.net.URI
import java.util.regex.Pattern

import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.DownloadsActivity

/**
 * Скачивает ролик: берёт HLS-плейлист с выбранным качеством и склеивает
 * все куски в один `.ts`-файл. Если куски зашифрованы, сообщает, что скачать нельзя.
 */
class DownloadService : Service() {

    /**
     * SupervisorJob keeps one failed child, such as a toast launch, from cancelling the others;
     * onDestroy cancels the whole scope, which also aborts a running download.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var isDownloading = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val playlistUrl = intent?.getStringExtra("url")
        val title = intent?.getStringExtra("title").orEmpty()
        val height = intent?.getIntExtra("height", 0) ?: 0
        if (playlistUrl.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A second request while busy is refused with a toast and leaves the running download and
        // its notification untouched.
        if (isDownloading) {
            showToast("Уже качается другой ролик")
            return START_NOT_STICKY
        }
        isDownloading = true
        // Foreground starts before the coroutine is launched; percent 0 shows an indeterminate
        // bar.
        startForeground(NOTIFICATION_ID, buildNotification(title, 0, "Готовим загрузку"))
        scope.launch { downloadVideo(playlistUrl, title, height) }
        return START_NOT_STICKY
    }

    suspend fun downloadVideo(playlistUrl: String, title: String, height: Int) {
        // Characters not allowed in file names become spaces, whitespace runs collapse, and the
        // result is trimmed, cut to 80 characters and replaced by "video" when empty; "A/B: C"
        // becomes "A B C".
        val safeName = Pattern.compile("[\\\\/:*?\"<>|]").matcher(title).replaceAll(" ")
            .replace(Pattern.compile("\\s+").toRegex(), " ").trim()
            .take(80).ifEmpty { "video" }
        // A positive height goes before the extension, so "A B C" at 720 gives "A B C (720 p).ts",
        // and height 0 gives "A B C.ts".
        val fileName = buildString {
            append(safeName)
            if (height > 0) append(" (").append(height).append(" p)")
            append(".ts")
        }
        // Any failure below, including an encrypted stream or a non-success HTTP status, lands in
        // the catch block and its message is shown in the notification and a toast.
        try {
            val segmentPlaylist = selectPlaylistUrl(playlistUrl, height)
            val segments = parseSegments(segmentPlaylist)
            if (segments.isEmpty()) throw IOException("В плейлисте нет ни одного куска")
            Log.d(TAG, "Качаем «$title» ${height}p: кусков ${segments.size}")
            val output = DownloadStorage.createOutputFile(this, fileName)
            output.stream.use { out ->
                var done = 0
                for (segmentUrl in segments) {
                    requestBody(segmentUrl).use { body ->
                        val stream = body.byteStream()
                        // Copies in 64 KB chunks so a segment is never held whole in memory; each
                        // body is closed before the next request.
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val read = stream.read(buf)
                            if (read < 0) break
                            out.write(buf, 0, read)
                        }
                    }
                    // The notification is refreshed every fifth segment and on the last; with 12
                    // segments that is at 5 (41%), 10 (83%) and 12 (100%), by integer division.
                    done++
                    if (done % 5 == 0 || done == segments.size) {
                        val pct = done * 100 / segments.size
                        val text = "$pct% из ${segments.size} частей"
                        getNotificationManager().notify(NOTIFICATION_ID, buildNotification(title, pct, text))
                    }
                }
            }
            Log.d(TAG, "Готово: ${output.path}")
            val text = "Сохранено: ${output.path}"
            getNotificationManager().notify(NOTIFICATION_ID, buildNotification(title, -1, text))
            showToast(text)
        } catch (error: Exception) {
            Log.w(TAG, "Не скачалось", error)
            val text = "Не удалось скачать: ${error.message}"
            getNotificationManager().notify(NOTIFICATION_ID, buildNotification(title, -1, text))
            showToast(text)
        } finally {
            isDownloading = false
            // Detached first, so the result notification stays once the service is gone.
            withContext(Dispatchers.Main) {
                ServiceCompat.stopForeground(this@DownloadService, ServiceCompat.STOP_FOREGROUND_DETACH)
                stopSelf()
            }
        }
    }

    // ВЫБОР КАЧЕСТВА

    private fun selectPlaylistUrl(masterUrl: String, height: Int): String {
        // Preference is an exact height match, then the highest variant not above the request, and
        // only if none exists the lowest one above it. With variants 360, 720 and 1080, both 480
        // and 240 give 360; height 0 makes every variant compete and yields the highest.
        val text = requestBody(masterUrl).use { it.string() }
        // Text without variant tags is already a media playlist, so its own URL is used.
        if (!text.contains("#EXT-X-STREAM-INF")) return masterUrl
        val lines = text.lines()
        var bestUrl = masterUrl
        var bestHeight = -1
        var lowestAbove = Int.MAX_VALUE
        for (i in lines.indices) {
            val line = lines[i].trim()
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue
            // The variant URI is the line right after the tag; a missing, blank or tag line skips
            // the entry.
            val uri = lines.getOrNull(i + 1)?.trim().orEmpty()
            if (uri.isEmpty() || uri.startsWith("#")) continue
            val match = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)").matcher(line)
            // A tag without RESOLUTION counts as height 0.
            val h = if (match.find()) match.group(2)?.toIntOrNull() ?: 0 else 0
            val url = resolveUrl(masterUrl, uri)
            if (height > 0 && h == height) return url // ровно то разрешение
            if (height > 0 && h > height) {
                // выше запрошенного берём лишь самое низкое, и только пока не нашлось ничего не выше
                if (bestHeight < 0 && h < lowestAbove) {
                    lowestAbove = h
                    bestUrl = url
                }
                continue
            }
            if (h > bestHeight) {
                bestHeight = h
                bestUrl = url
            }
        }
        return bestUrl
    }

    private fun parseSegments(playlistUrl: String): List<String> {
        val text = requestBody(playlistUrl).use { it.string() }
        // A playlist with a key tag is refused unless METHOD=NONE appears; otherwise every
        // non-empty, non-tag line is a segment URI resolved against the playlist URL.
        if (text.contains("#EXT-X-KEY") && !text.contains("METHOD=NONE")) {
            throw IOException("Поток зашифрован, скачать его нельзя")
        }
        return text.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { resolveUrl(playlistUrl, it) }
    }

    /**
     * Blocking GET with the app headers, so it must run off the main thread; the caller owns the
     * returned body and must close it.
     */
    private fun requestBody(url: String): ResponseBody {
        val builder = Request.Builder()
            .url(url)
            .get()
        RutubeHeaders.addHeaders(
            builder,
            ApiService.authToken,
            ApiService.visitorId
        )
        val response = HttpClientProvider.getClient(this).newCall(builder.build()).execute()
        if (!response.isSuccessful) {
            // Closed here because the body never reaches a caller on this path.
            response.close()
            throw IOException("HTTP ${response.code}")
        }
        return response.body ?: throw IOException("Пустой ответ")
    }

    private fun resolveUrl(baseUrl: String, link: String): String {
        if (link.startsWith("http://") || link.startsWith("https://")) return link
        return try {
            val base = URI(baseUrl)
            base.resolve(link).toString()
        } catch (e: Exception) {
            link
        }
    }

    // УВЕДОМЛЕНИЕ И ПРОГРЕСС

    private fun getNotificationManager(): NotificationManager =
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)

    private fun buildNotification(title: String, percent: Int, text: String): Notification {
        val channelId = "downloads"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(
                NotificationChannel(channelId, "Загрузки", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, channelId) else Notification.Builder(this)
        val contentTitle = title.ifEmpty { getString(R.string.app_name) }

        // Ongoing only for 0..99, so 100 and -1 give a notification the user can swipe away; -1
        // also hides the progress bar.
        builder.setContentTitle(contentTitle)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(percent in 0..99)

        if (percent in 0..100) {
            builder.setProgress(100, percent, percent == 0)
        }

        builder.setContentIntent(
            PendingIntent.getActivity(this, 0, Intent(this, DownloadsActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        )
        return builder.build()
    }

    private fun showToast(text: String) {
        // Called from the IO coroutine, while a toast must be shown on the main thread.
        scope.launch(Dispatchers.Main) {
            Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "RuTube/Download"
        /**
         * One id for every notification, so progress and the final result replace each other.
         */
        private const val NOTIFICATION_ID = 42
    }
}
