/*
 * Wraps the site's JSON HTTP API in suspend calls that each build a path, pass it through one of
 * three request runners and return the parsed JSONObject. fetchUrl and executeRequest send GETs
 * and sendRequest sends POST or DELETE; all of them move to the IO dispatcher, attach headers from
 * the shared authToken and visitorId, and read at most 2 MB of body. Any non-success status,
 * oversized body or body that won't parse is raised as a DownloadException. An OutOfMemoryError
 * while reading clears the image bitmap cache and retries once. The endpoint helpers add only
 * query building, a showcase fallback and subscription cache updates.
 */
package app.auth

import android.content.Context
import android.util.Log
import app.player.StreamUtils
import app.ui.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

object ApiService {

    /**
     * Read at each request build, so a change applies to the next call without rebuilding
     * anything; null values are handed to RutubeHeaders as they are.
     */
    var authToken: String? = null
    var visitorId: String? = null

    /** The player's token and its expiry; both are dropped at sign-out. */
    @JvmField var cachedPlayerToken: String? = null
    @JvmField var tokenExpirationMs: Long? = null

    suspend fun fetchUrl(context: Context, urlOrPath: String): JSONObject {
        val url = if (!urlOrPath.startsWith("http")) "https://rutube.ru$urlOrPath" else urlOrPath
        val finalUrl = if (!url.contains("client=")) {
            val sep = if (url.contains("?")) "&" else "?"
            "$url${sep}client=android"
        } else url
        return withContext(Dispatchers.IO) {
            Log.d("RuTube/Api", "GET $finalUrl")
            val request = Request.Builder().url(finalUrl).get().apply {
                RutubeHeaders.addHeaders(this, authToken, visitorId)
            }.build()

            // The body is read before the status check so the error message can quote the server's
            // detail. A blank 2xx body returns an empty object instead of failing the parse.
            callWithMemoryRetry {
                HttpClientProvider.getClient(context).newCall(request).execute().use { response ->
                    val body = readBodyText(response)
                    Log.d("RuTube/Api", "HTTP ${response.code}")
                    if (!response.isSuccessful) {
                        throw DownloadException(response.code, buildErrorMessage(response.code, body))
                    }
                    if (body.isBlank()) return@callWithMemoryRetry JSONObject()
                    try {
                        JSONObject(body)
                    } catch (e: Exception) {
                        throw DownloadException(response.code, "Ответ не разобран: ${e.message}")
                    }
                }
            }
        }
    }

    suspend fun getShortsFeed(context: Context, page: Int): JSONObject {
        // Only the first page (page 1 or lower) carries entry_point=3; page 2 yields "...&page=2"
        // with nothing appended.
        val path = "/api/v1/video/recommendation/shorts/app/feed?limit=-1&page=$page${if (page <= 1) "&entry_point=3" else ""}"
        return fetchUrl(context, path)
    }

    suspend fun getLikedShorts(context: Context, originAllowed: Boolean, limit: Int): JSONObject {
        // True sends origin_type=rshorts and false sends origin_type_exclude=rshorts, so the same
        // limit selects one set of likes or the other.
        val endpoint = if (originAllowed) "origin_type" else "origin_type_exclude"
        val path = "/api/v2/reactions/videos/liked/?limit=$limit&$endpoint=rshorts"
        return fetchUrl(context, path)
    }

    suspend fun addReaction(context: Context, videoId: String, reaction: String): JSONObject {
        val payload = JSONObject().put("videoId", videoId).put("reaction", reaction)
        return sendPost(context, "/pangolin/api/web/reactions/?client=wdp", payload)
    }

    suspend fun removeReaction(context: Context, videoId: String) {
        sendDelete(context, "/api/v2/reactions/videos/$videoId?client=wdp")
    }

    suspend fun getVideoComments(context: Context, videoId: String): JSONObject {
        return fetchUrl(context, "/api/comments/video/$videoId?mention=false")
    }

    /** The video card: "result.video" of the mobile video path. */
    suspend fun fetchVideo(context: Context, videoId: String): JSONObject {
        val details = fetchUrl(context, "/pangolin/api/mobile/video/$videoId?pepper=")
        // A response missing either "result" or "result.video" becomes a DownloadException with
        // code -1 rather than an empty object.
        return details.optJSONObject("result")?.optJSONObject("video")
            ?: throw DownloadException(-1, "Карточка ролика не пришла")
    }

    /** The stream address from the play options, or null when they name none. */
    suspend fun streamUrl(context: Context, videoId: String): String? {
        return StreamUtils.pickVideoUrl(fetchUrl(context, "/api/play/options/$videoId/?no_404=true"))
    }

    suspend fun getPlaylistVideos(context: Context, playlistId: Int): JSONObject {
        return fetchUrl(context, "/api/v2/playlist/custom/$playlistId/videos/")
    }

    suspend fun subscribeTo(context: Context, subscribeUrl: String): JSONObject {
        val result = sendPost(context, subscribeUrl, JSONObject().put("type", "markers"))
        // The cache is marked only after sendPost returns; a failed POST throws before this line
        // and leaves the cached state unchanged.
        SubscriptionCache.setSubscribed(subscribeUrl, true)
        return result
    }

    suspend fun unsubscribeFrom(context: Context, subscribeUrl: String) {
        sendDelete(context, subscribeUrl)
        // As with subscribeTo, the cache flips to false only once the DELETE has succeeded.
        SubscriptionCache.setSubscribed(subscribeUrl, false)
    }

    suspend fun getSubscriptionFeed(
        context: Context,
        channelId: Int,
        isPrivate: Boolean,
        limit: Int,
        onlyShorts: Boolean
    ): JSONObject {
        val type = if (onlyShorts) "origin_type" else "origin_type_exclude"
        val path = "/pangolin/api/mobile/v2/subscriptions/videos?$type=rshorts&limit=$limit&page=1&channel_id=$channelId&model=${if (isPrivate) "tv" else "userchannel"}"
        return fetchUrl(context, path)
    }

    suspend fun searchVideos(context: Context, query: String): JSONObject {
        // Form encoding turns a space into "+", so "cat videos" is sent as query=cat+videos.
        val encoded = URLEncoder.encode(query, "UTF-8")
        return fetchUrl(context, "/api/search/video/?query=$encoded")
    }

    suspend fun showcase(context: Context): JSONObject {
        // Any DownloadException triggers the second feed, including HTTP errors, oversized bodies
        // and unparsable JSON. An exception from the fallback itself propagates to the caller.
        return try {
            fetchUrl(context, "/pangolin/api/mobile/feeds/tab_new_main")
        } catch (e: DownloadException) {
            Log.w("RuTube/Api", "tab_new_main недоступна (${e.message}), берём tab_main_2023_ruts")
            fetchUrl(context, "/pangolin/api/mobile/feeds/tab_main_2023_ruts/")
        }
    }

    suspend fun getUserProfile(context: Context, userId: Int): JSONObject {
        return fetchUrl(context, "/api/profile/user/$userId/")
    }

    suspend fun getWithClient(context: Context, urlOrPath: String): JSONObject {
        // Adds client=android like fetchUrl does but never prepends the origin, so callers pass a
        // full URL to executeRequest.
        val url = if (!urlOrPath.contains("client=")) {
            val sep = if (urlOrPath.contains("?")) "&" else "?"
            "$urlOrPath${sep}client=android"
        } else urlOrPath
        return executeRequest(context, url)
    }

    /**
     * Produces "HTTP 404: Not found" for a body of {"detail":"Not found"}, the JSON text for a
     * non-string detail, and just "HTTP 404" when the body isn't JSON or detail is absent, null or
     * empty.
     */
    private fun buildErrorMessage(code: Int, body: String): String {
        val detail = try {
            val obj = JSONObject(body)
            val d = if (obj.isNull("detail")) null else obj.opt("detail")
            when (d) {
                is String -> d
                null -> null
                else -> d.toString()
            }
        } catch (e: Exception) { null }
        return if (detail.isNullOrEmpty()) "HTTP $code" else "HTTP $code: $detail"
    }

    /**
     * Being inline lets the lambdas return early with return@callWithMemoryRetry. The block runs
     * at most twice: after the first OutOfMemoryError the bitmap cache is emptied to free heap,
     * and a second one is rethrown as DownloadException code -4.
     */
    private inline fun <T> callWithMemoryRetry(block: () -> T): T {
        return try { block() }
        catch (e: OutOfMemoryError) {
            val rt = Runtime.getRuntime()
            // Headroom is the unallocated part of the max heap plus the free part of the allocated
            // heap.
            val free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory()
            Log.w("RuTube/Api", "Не хватило памяти на ответ (свободно ${free / 1024} КБ), отдаём кеш превью")
            ImageLoader.bitmapCache.evictAll()
            try { block() } catch (e2: OutOfMemoryError) {
                throw DownloadException(-4, "Не хватило памяти на ответ")
            }
        }
    }

    // Rejects bodies larger than 2 MB before reading them into memory
    private fun readBodyText(response: okhttp3.Response): String {
        val source = response.body?.source() ?: return ""
        // request(n) is false when the source ends before n bytes are buffered. Asking for one
        // byte past 2 MB (2 × 1,048,576 + 1) therefore accepts a body of exactly 2 MB and throws
        // for anything longer, without reading more than that into memory.
        if (!source.request(2097153L)) return source.readUtf8()
        throw DownloadException(-4, "Ответ больше 2 МБ")
    }

    /**
     * Takes the URL unchanged: no origin is prepended and no client parameter is added.
     */
    suspend fun executeRequest(context: Context, urlOrPath: String): JSONObject {
        val path = urlOrPath
        return withContext(Dispatchers.IO) {
            Log.d("RuTube/Api", "GET $path")
            val request = Request.Builder().url(path).get().apply {
                RutubeHeaders.addHeaders(this, authToken, visitorId)
            }.build()
            callWithMemoryRetry {
                HttpClientProvider.getClient(context).newCall(request).execute().use { response ->
                    val body = readBodyText(response)
                    Log.d("RuTube/Api", "HTTP ${response.code}")
                    if (!response.isSuccessful) {
                        throw DownloadException(response.code, buildErrorMessage(response.code, body))
                    }
                    if (body.isBlank()) return@callWithMemoryRetry JSONObject()
                    try {
                        JSONObject(body)
                    } catch (e: Exception) {
                        throw DownloadException(response.code, "Ответ не разобран: ${e.message}")
                    }
                }
            }
        }
    }

    suspend fun sendRequest(
        context: Context,
        urlOrPath: String,
        method: String,
        body: JSONObject?
    ): JSONObject {
        // Relative paths get the site origin, then pass through RutubeHeaders.withClientParam.
        val path = RutubeHeaders.withClientParam(
            if (urlOrPath.startsWith("http")) urlOrPath else "https://rutube.ru$urlOrPath"
        )
        return withContext(Dispatchers.IO) {
            Log.d("RuTube/Api", "$method $path")
            // A null body is sent as "{}". For DELETE this object is built but not used.
            val bodyText = (body ?: JSONObject()).toString()
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url(path).apply {
                // Any method string other than "DELETE" is sent as a POST with the JSON body;
                // DELETE carries an empty body.
                if (method == "DELETE") method("DELETE", ByteArray(0).toRequestBody())
                else method("POST", bodyText)
            }.apply { RutubeHeaders.addHeaders(this, authToken, visitorId) }.build()
            callWithMemoryRetry {
                HttpClientProvider.getClient(context).newCall(request).execute().use { response ->
                    val text = readBodyText(response)
                    Log.d("RuTube/Api", "HTTP ${response.code}")
                    if (!response.isSuccessful) {
                        throw DownloadException(response.code, buildErrorMessage(response.code, text))
                    }
                    // Unlike the GET runners, a successful response with an empty or non-JSON body
                    // yields an empty object instead of an exception.
                    try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                }
            }
        }
    }

    suspend fun sendPost(context: Context, url: String, body: JSONObject?) = sendRequest(context, url, "POST", body)
    /**
     * Discards the parsed response, so callers learn only whether the DELETE threw.
     */
    suspend fun sendDelete(context: Context, url: String) { sendRequest(context, url, "DELETE", null) }
}
