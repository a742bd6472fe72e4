/*
 * Stand-in: the stand-in API server used by the tests and the start command (not app code, not the
 * real service). It listens on 127.0.0.1 on a port the system picks and answers every path the app
 * calls, from its own small data set (Catalog) and per-user state kept in memory: sign-in by an
 * emailed code (the code stays on this object for tests to read), reactions, subscriptions, watch
 * later, history with positions and notifications. Media come from StandInMedia. The app is
 * pointed here by the system property `rutube.api` (set it to [ApiServer.baseUrl]).
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ApiServer : Closeable {

    /** A request as the server received it (header names in lower case). */
    class Recorded(
        val method: String,
        val path: String,
        val query: String?,
        val headers: Map<String, String>,
        val body: String,
    ) {
        /** The status answered, 0 while the answer is being made. */
        @Volatile var status: Int = 0
        fun param(name: String): String? = parseQuery(query)[name]
        override fun toString() = "$method $path${query?.let { "?$it" } ?: ""} -> $status"
    }

    /** The server's idea of a signed-in person. */
    class User(val id: Int, val email: String) {
        var name: String = email.substringBefore('@')
        val tokens = LinkedHashSet<String>()
        /** video id -> "like" or "dislike", in the order they were set. */
        val reactions = LinkedHashMap<String, String>()
        /** Channel keys ("userchannel:1001", "tv:42"), in the order of subscribing. */
        val subscriptions = LinkedHashSet<String>()
        /** Video ids, newest first. */
        val watchLater = ArrayList<String>()
        /** video id -> position in seconds, the most recently watched last. */
        val history = LinkedHashMap<String, Int>()
        val notifications = ArrayList<JSONObject>()
    }

    private class Req(
        val method: String,
        val path: String,
        val rawQuery: String?,
        val params: Map<String, String>,
        val headers: Map<String, String>,
        val body: String,
        val user: User?,
        val badToken: Boolean,
    )

    private class Resp(val status: Int, val type: String, val body: ByteArray, val cache: String = "no-store")

    private class HttpError(val status: Int, val detail: String) : Exception(detail)

    val catalog = Catalog()

    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val startedAt = System.currentTimeMillis()

    private val users = LinkedHashMap<String, User>()           // by email
    private val tokens = HashMap<String, User>()
    /** verification id -> (email, code) of a sign-in waiting for its code. */
    private val pendingLogins = HashMap<String, Pair<String, String>>()
    private val issuedCodes = HashMap<String, String>()          // email -> last code
    private val deviceUsers = HashMap<String, User>()            // x-device-Id -> signed-in user
    private val views = HashMap<String, Int>()                   // video id -> counted views
    private val failures = HashMap<String, Resp>()
    private var nextUserId = 1
    private var nextNotificationId = 1

    /** Every request received, oldest first. */
    val requests: MutableList<Recorded> = CopyOnWriteArrayList()
    private val inFlight = AtomicInteger()

    /** Requests being answered right now. */
    val busy: Int get() = inFlight.get()

    lateinit var baseUrl: String
        private set

    fun start(): ApiServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-api").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
        val host = http.address.address.hostAddress
        baseUrl = "http://${if (':' in host) "[$host]" else host}:${http.address.port}"
        return this
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ------------------------------------------------------------------ for tests

    /** The last sign-in code issued for [email], or null. */
    fun codeFor(email: String): String? = synchronized(lock) { issuedCodes[email.trim().lowercase()] }

    /** Signs [email] in without the code step and returns a new token. */
    fun tokenFor(email: String): String = synchronized(lock) { issueToken(userFor(email.trim().lowercase())) }

    /** The user behind [email], if one signed in. */
    fun user(email: String): User? = synchronized(lock) { users[email.trim().lowercase()] }

    /** From now on [path] (exact, or a prefix when it ends with '*') answers [status] with this detail. */
    fun fail(path: String, status: Int, detail: String? = null) = synchronized(lock) {
        failures[path] = Resp(status, JSON, if (detail == null) ByteArray(0) else json(JSONObject().put("detail", detail)))
    }

    /** From now on [path] answers [status] with [body] as it is. */
    fun respond(path: String, status: Int, body: ByteArray, type: String = JSON) = synchronized(lock) {
        failures[path] = Resp(status, type, body)
    }

    fun clearFailures() = synchronized(lock) { failures.clear() }

    /** Records [position] seconds of [videoId] in the history of [email]'s user. */
    fun watched(email: String, videoId: String, position: Int) = synchronized(lock) {
        val user = userFor(email.trim().lowercase())
        user.history.remove(videoId)
        user.history[videoId] = position
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private fun handle(exchange: HttpExchange) {
        inFlight.incrementAndGet()
        try {
            val uri = exchange.requestURI
            val headers = HashMap<String, String>()
            for ((k, v) in exchange.requestHeaders) if (v.isNotEmpty()) headers[k.lowercase()] = v[0]
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = uri.rawPath
            val recorded = Recorded(exchange.requestMethod, path, uri.rawQuery, headers, body)
            requests.add(recorded)
            val resp = try {
                synchronized(lock) {
                    val failure = failures[path] ?: failures.entries.firstOrNull {
                        it.key.endsWith("*") && path.startsWith(it.key.dropLast(1))
                    }?.value
                    failure ?: route(request(exchange.requestMethod, path, uri.rawQuery, headers, body))
                }
            } catch (e: HttpError) {
                Resp(e.status, JSON, json(JSONObject().put("detail", e.detail)))
            } catch (e: Exception) {
                Resp(500, JSON, json(JSONObject().put("detail", "Ошибка сервера: $e")))
            }
            recorded.status = resp.status
            exchange.responseHeaders.add("Content-Type", resp.type)
            exchange.responseHeaders.add("Cache-Control", resp.cache)
            if (resp.body.isEmpty()) {
                exchange.sendResponseHeaders(resp.status, -1)
            } else {
                exchange.sendResponseHeaders(resp.status, resp.body.size.toLong())
                exchange.responseBody.use { it.write(resp.body) }
            }
        } catch (e: Exception) {
            // The client went away; nothing to answer.
        } finally {
            exchange.close()
            inFlight.decrementAndGet()
        }
    }

    private fun request(method: String, path: String, query: String?, headers: Map<String, String>, body: String): Req {
        val auth = headers["authorization"]
        val token = if (auth != null && auth.startsWith("Bearer ")) auth.removePrefix("Bearer ").trim() else null
        val user = token?.let { tokens[it] }
        val device = headers["x-device-id"]
        if (device != null && !path.startsWith("/v2/online/")) {
            // Beacons carry no token, only the device id: remember whose device it is.
            if (user != null) deviceUsers[device] = user else deviceUsers.remove(device)
        }
        return Req(method, path, query, parseQuery(query), headers, body, user, token != null && user == null)
    }

    private fun route(r: Req): Resp {
        val p = r.path
        fun m(regex: String) = Regex(regex).matchEntire(p)?.groupValues
        m("/pangolin/api/mobile/feeds/tab_new_main/?")?.let { return get(r) { showcase(r, "tab_new_main", catalog.mainTabs) } }
        m("/pangolin/api/mobile/feeds/tab_main_2023_ruts/?")?.let { return get(r) { showcase(r, "tab_main_2023_ruts", catalog.fallbackTabs) } }
        m("/api/feeds/blocks/([\\w-]+)/?")?.let { return get(r) { block(r, it[1]) } }
        m("/api/feeds/collections/([\\w-]+)/?")?.let { return get(r) { collection(r, it[1]) } }
        m("/api/feeds/tv(\\d+)/?")?.let { return get(r) { tvPage(it[1].toInt()) } }
        m("/api/video/person/(\\d+)/?")?.let { return get(r) { channelVideos(r, it[1].toInt()) } }
        m("/api/v1/channels/(\\d+)/pinned_video/?")?.let { return get(r) { pinnedVideo(r, it[1].toInt()) } }
        m("/api/v1/channels/(\\d+)/pinned_playlists/?")?.let { return get(r) { playlists(r, it[1].toInt(), true) } }
        m("/api/playlist/user/(\\d+)/?")?.let { return get(r) { playlists(r, it[1].toInt(), r.params["allow_owner_empty"] != "0") } }
        m("/api/v2/playlist/custom/(\\d+)/videos/?")?.let { return get(r) { playlistVideos(r, it[1].toInt()) } }
        m("/api/profile/user/(\\d+)/?")?.let { return get(r) { channelProfile(channelOr404(it[1].toInt())) } }
        m("/api/subscription/card/(userchannel|tv)/(\\d+)/?")?.let { return subscriptionCard(r, it[1], it[2].toInt()) }
        m("/api/subscription/cards/?")?.let { return get(r) { subscriptionCards(r) } }
        m("/pangolin/api/mobile/v2/subscriptions/videos/?")?.let { return get(r) { subscriptionVideos(r) } }
        m("/api/play/options/(\\w+)/?")?.let { return get(r) { playOptions(r, videoOr404(it[1])) } }
        m("/pangolin/api/mobile/video/(\\w+)/?")?.let { return get(r) { videoCard(r, videoOr404(it[1])) } }
        m("/api/numerator/video/(\\w+)/vote/?")?.let { return get(r) { votes(videoOr404(it[1])) } }
        m("/api/v2/reactions/videos/liked/?")?.let { return get(r) { liked(r) } }
        m("/api/v2/reactions/videos/(\\w+)/?")?.let { return reaction(r, videoOr404(it[1])) }
        m("/pangolin/api/web/reactions/?")?.let { return react(r) }
        m("/api/comments/video/(\\w+)/?")?.let { return get(r) { comments(r, videoOr404(it[1])) } }
        m("/api/chat/(\\w+)/?")?.let { return get(r) { chat(r, videoOr404(it[1])) } }
        m("/api/video/position/(\\w+)/?")?.let { return get(r) { position(r, videoOr404(it[1])) } }
        m("/pangolin/api/mobile/v1/video/recommendations/(\\w+)/?")?.let { return get(r) { recommendations(r, videoOr404(it[1])) } }
        m("/api/playlist/future/video/(\\w+)/?")?.let { return watchLater(r, videoOr404(it[1])) }
        m("/api/playlist/future(/videos)?/?")?.let { return get(r) { watchLaterList(r) } }
        m("/api/video/history/?")?.let { return get(r) { history(r) } }
        m("/api/search/video/?")?.let { return get(r) { search(r) } }
        m("/api/v2/notifications/count/?")?.let { return get(r) { notificationCount(r) } }
        m("/api/v2/notifications/?")?.let { return get(r) { notifications(r) } }
        m("/api/v1/video/recommendation/shorts/app/feed/?")?.let { return get(r) { shortsFeed(r) } }
        m("/v2/online/(\\w+)/?")?.let { return beacon(r, videoOr404(it[1])) }
        m("/api/accounts/login/email/?")?.let { return post(r) { loginEmail(r) } }
        m("/api/accounts/login/code/?")?.let { return post(r) { loginCode(r) } }
        m("/api/accounts/profile/?")?.let { return get(r) { accountProfile(r) } }
        m("/route/(\\w+)\\.m3u8")?.let { return media(r) { master(videoOr404(it[1]), false) } }
        m("/live/(\\w+)\\.m3u8")?.let { return media(r) { master(videoOr404(it[1]), true) } }
        m("/(hls|hls-live)/(\\w+)/(\\d+p)/index\\.m3u8")?.let { return media(r) { mediaPlaylist(it[1] == "hls-live", videoOr404(it[2]), it[3]) } }
        m("/(hls|hls-live)/(\\w+)/(\\d+p)/segment-(\\d+)\\.ts")?.let { return media(r) { segment(it[1] == "hls-live", videoOr404(it[2]), it[3], it[4].toLong()) } }
        m("/img/(video|avatar|cover|promo|playlist|user)/([\\w-]+)\\.png")?.let { return media(r) { picture(r, it[1], it[2]) } }
        throw HttpError(404, "Не найдено.")
    }

    private inline fun get(r: Req, block: () -> JSONObject): Resp {
        if (r.method != "GET") throw HttpError(405, "Метод «${r.method}» не разрешён.")
        return Resp(200, JSON, json(block()))
    }

    private inline fun post(r: Req, block: () -> JSONObject): Resp {
        if (r.method != "POST") throw HttpError(405, "Метод «${r.method}» не разрешён.")
        return Resp(200, JSON, json(block()))
    }

    private inline fun media(r: Req, block: () -> Resp): Resp {
        if (r.method != "GET") throw HttpError(405, "Метод «${r.method}» не разрешён.")
        return block()
    }

    private fun needUser(r: Req): User {
        if (r.badToken) throw HttpError(401, "Недействительный токен.")
        return r.user ?: throw HttpError(401, "Учётные данные не были предоставлены.")
    }

    private fun videoOr404(id: String) = catalog.video(id) ?: throw HttpError(404, "Видео не найдено.")
    private fun channelOr404(id: Int) = catalog.channel(id) ?: throw HttpError(404, "Канал не найден.")

    private fun body(r: Req): JSONObject = try {
        if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
    } catch (e: Exception) {
        throw HttpError(400, "Тело запроса не разобрано.")
    }

    // ------------------------------------------------------------------ JSON of the data set

    private fun pic(kind: String, key: Any) = "https://pic.rtbcdn.ru/img/$kind/$key.png"

    private fun subscriptionUrl(c: Catalog.Channel) = "https://rutube.ru/api/subscription/card/${c.model}/${c.id}"

    private fun subscribers(c: Catalog.Channel) = c.baseSubscribers + users.values.count { c.key in it.subscriptions }

    private fun likes(v: Catalog.Video, kind: String) =
        (if (kind == "like") v.baseLikes else v.baseDislikes) + users.values.count { it.reactions[v.id] == kind }

    private fun hits(v: Catalog.Video) = v.baseHits + (views[v.id] ?: 0)

    private fun videoJson(v: Catalog.Video): JSONObject {
        val c = v.channel
        return JSONObject()
            .put("id", v.id)
            .put("title", v.title)
            .put("description", v.description)
            .put("duration", if (v.isLive) JSONObject.NULL else v.duration)
            .put("hits", hits(v))
            .put("created_ts", v.created)
            .put("publication_ts", v.created)
            .put("thumbnail_url", pic("video", v.id))
            .put("video_url", "https://rutube.ru/video/${v.id}/")
            .put("author", JSONObject().put("id", c.id).put("name", c.name).put("avatar_url", pic("avatar", c.id))
                .put("site_url", "https://rutube.ru/channel/${c.id}/"))
            .put("feed_name", c.name)
            .put("feed_url", if (c.isTv) "https://rutube.ru/api/feeds/tv${c.id}/" else "https://rutube.ru/channel/${c.id}/")
            .put("feed_subscription_url", subscriptionUrl(c))
            .put("feed_subscribers_count", subscribers(c))
            .put("category", JSONObject().put("id", Math.floorMod(v.category.hashCode(), 100)).put("name", v.category))
            .put("pg_rating", JSONObject().put("age", v.age))
            .put("is_livestream", v.isLive)
            .put("is_paid", v.isPaid)
            .put("origin_type", if (v.isShort) "rshorts" else "rtb")
            .put("likes_count", likes(v, "like"))
            .put("dislikes_count", likes(v, "dislike"))
            .put("comments_count", catalog.commentsOf(v).size)
    }

    private fun channelObject(c: Catalog.Channel): JSONObject {
        val obj = JSONObject()
            .put("id", c.id)
            .put("name", c.name)
            .put("description", c.description)
            .put("video_count", catalog.videosOf(c).size)
            .put("avatar_url", pic("avatar", c.id))
            .put("picture", pic("avatar", c.id))
            .put("subscribers_count", subscribers(c))
            .put("absolute_url", if (c.isTv) "https://rutube.ru/metainfo/tv/${c.id}/" else "https://rutube.ru/channel/${c.id}/")
            .put("subscription_url", subscriptionUrl(c))
        return JSONObject()
            .put("object_id", c.id)
            .put("content_type", JSONObject().put("model", c.model))
            .put("object", obj)
    }

    private fun playlistJson(p: Catalog.Playlist) = JSONObject()
        .put("id", p.id)
        .put("title", p.title)
        .put("thumbnail_url", if (p.videoIds.isEmpty()) pic("playlist", p.id) else pic("video", p.videoIds[0]))
        .put("videos_count", p.videoIds.size)
        .put("video_count", p.videoIds.size)
        .put("duration", JSONObject.NULL)
        .put("author", JSONObject().put("id", p.channel.id).put("name", p.channel.name))

    private fun channelProfile(c: Catalog.Channel) = JSONObject()
        .put("id", c.id)
        .put("name", c.name)
        .put("description", c.description)
        .put("avatar_url", pic("avatar", c.id))
        .put("subscribers_count", subscribers(c))
        .put("video_count", catalog.videosOf(c).size)
        .put("is_tv", c.isTv)
        .put("site_url", "https://rutube.ru/channel/${c.id}/")
        .put("subscription_url", subscriptionUrl(c))
        .put("appearance", JSONObject().put("cover_image", pic("cover", c.id)).put("avatar_image", pic("avatar", c.id)))

    /**
     * One page of [items]: `page` (from 1) and `limit` come from the query, `limit` missing or not
     * positive means [defaultLimit]. `next` is the same URL with the next page.
     */
    private fun <T> page(r: Req, items: List<T>, defaultLimit: Int, toJson: (T) -> JSONObject): JSONObject {
        val limit = r.params["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: defaultLimit
        val page = r.params["page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val from = minOf(items.size, (page - 1) * limit)
        val to = minOf(items.size, from + limit)
        val hasNext = to < items.size
        return JSONObject()
            .put("results", JSONArray(items.subList(from, to).map(toJson)))
            .put("has_next", hasNext)
            .put("next", if (hasNext) selfUrl(r, "page", (page + 1).toString()) else JSONObject.NULL)
            .put("page", page)
            .put("per_page", limit)
    }

    /** The request's own URL (on the original host) with [key] set to [value]. */
    private fun selfUrl(r: Req, key: String, value: String): String {
        val parts = (r.rawQuery ?: "").split('&').filter { it.isNotEmpty() && it.substringBefore('=') != key }
        return "https://rutube.ru${r.path}?" + (parts + "$key=${URLEncoder.encode(value, "UTF-8")}").joinToString("&")
    }

    /** Keeps or drops shorts as the origin filters of the query ask. */
    private fun originFilter(r: Req, list: List<Catalog.Video>): List<Catalog.Video> {
        val only = r.params["origin__type"] ?: r.params["origin_type"]
        val exclude = r.params["origin_type_exclude"]
        return list.filter { v ->
            val origin = if (v.isShort) "rshorts" else "rtb"
            (only == null || only.split(',').contains(origin)) && (exclude == null || !exclude.split(',').contains(origin))
        }
    }

    // ------------------------------------------------------------------ showcase and feeds

    private fun showcase(r: Req, id: String, tabs: List<Catalog.Tab>) = JSONObject()
        .put("id", id)
        .put("tabs", JSONArray(tabs.map { tab ->
            JSONObject()
                .put("id", Math.floorMod(tab.slug.hashCode(), 1000))
                .put("name", tab.name)
                .put("slug", tab.slug)
                .put("order_number", tab.order)
                .put("resources", JSONArray(tab.blocks.map { (name, slug) ->
                    val res = JSONObject().put("name", name).put("url", "https://rutube.ru/api/feeds/blocks/$slug/")
                    when {
                        slug in tab.inline -> res.put("inline_widget", true).put("extra_params", JSONObject().put("style", "carousel"))
                        slug == "shorts" -> res.put("inline_widget", true).put("extra_params", JSONObject().put("style", "feed"))
                        else -> res.put("inline_widget", false)
                    }
                }))
        }))

    private val categories = mapOf("food" to "Еда", "tech" to "Технологии", "travel" to "Путешествия",
        "sport" to "Спорт", "tv" to "ТВ")

    private fun block(r: Req, slug: String): JSONObject {
        val regular = catalog.regular
        fun videos(list: List<Catalog.Video>) = page(r, list, 12) { videoJson(it) }
        return when {
            slug == "popular" -> videos(regular.sortedByDescending { hits(it) })
            slug == "new" -> videos(regular.sortedByDescending { it.created })
            slug == "live" -> videos(catalog.live)
            slug == "shorts" -> videos(catalog.shorts.sortedByDescending { it.created })
            slug == "continue" -> videos(r.user?.history?.keys?.reversed()?.mapNotNull { catalog.video(it) } ?: emptyList())
            slug == "subscriptions" -> videos(subscribedVideos(r.user).filter { !it.isShort })
            slug == "channels" -> page(r, catalog.channels, 12) { channelObject(it) }
            slug == "promo" -> page(r, catalog.promos.withIndex().toList(), 12) { (i, promo) ->
                JSONObject()
                    .put("id", i + 1)
                    .put("title", promo.first)
                    .put("thumbnail_url", JSONObject.NULL)
                    .put("duration", JSONObject.NULL)
                    .put("target", "feed")
                    .put("picture_light", pic("promo", i + 1))
                    .put("picture_dark", pic("promo", i + 1))
                    .put("related", JSONObject().put("url", "https://rutube.ru" + promo.second))
            }
            slug.startsWith("category-") && categories[slug.removePrefix("category-")] != null ->
                videos(regular.filter { it.category == categories[slug.removePrefix("category-")] }.sortedByDescending { hits(it) })
            slug.startsWith("channels-") && categories[slug.removePrefix("channels-")] != null ->
                page(r, catalog.channels.filter { it.category == categories[slug.removePrefix("channels-")] }, 12) { channelObject(it) }
            slug.startsWith("shorts-") && categories[slug.removePrefix("shorts-")] != null ->
                videos(catalog.shorts.filter { it.channel.category == categories[slug.removePrefix("shorts-")] })
            else -> throw HttpError(404, "Подборка не найдена.")
        }
    }

    /** Pages a promo card opens: one plain list, one with tabs, one sorted by its query. */
    private fun collection(r: Req, slug: String): JSONObject = when (slug) {
        "travel" -> page(r, catalog.regular.filter { it.category == "Путешествия" }, 20) { videoJson(it) }
            .put("name", "Лучшее о путешествиях")
        "food" -> page(r, catalog.regular.filter { it.category == "Еда" }.let { list ->
            if (r.params["sort"] == "popular") list.sortedByDescending { hits(it) } else list.sortedByDescending { it.created }
        }, 20) { videoJson(it) }.put("name", "Готовим вместе")
        "football" -> JSONObject()
            .put("name", "Всё о футболе")
            .put("tabs", JSONArray()
                .put(tabJson("Матчи", "matches", 1, "Разборы и голы" to "https://rutube.ru/api/feeds/blocks/category-sport/"))
                .put(tabJson("Shorts", "shorts", 2, "" to "https://rutube.ru/api/feeds/blocks/shorts-sport/")))
        else -> throw HttpError(404, "Подборка не найдена.")
    }

    private fun tabJson(name: String, slug: String, order: Int, vararg resources: Pair<String, String>) = JSONObject()
        .put("name", name).put("slug", slug).put("order_number", order)
        .put("resources", JSONArray(resources.map { JSONObject().put("name", it.first).put("url", it.second) }))

    /** The page of a TV channel: its card in related_tv and tabs. */
    private fun tvPage(id: Int): JSONObject {
        val c = channelOr404(id)
        if (!c.isTv) throw HttpError(404, "Телеканал не найден.")
        return JSONObject()
            .put("name", c.name)
            .put("related_tv", JSONObject()
                .put("id", c.id)
                .put("name", c.name)
                .put("description", c.description)
                .put("subscribers_count", subscribers(c))
                .put("subscription_url", subscriptionUrl(c))
                .put("user_channel_image", pic("cover", c.id))
                .put("icon", pic("avatar", c.id))
                .put("appearance", JSONObject().put("cover_image", pic("cover", c.id)).put("avatar_image", pic("avatar", c.id))))
            .put("tabs", JSONArray()
                .put(tabJson("Эфир", "live", 1, "Сейчас в эфире" to "https://rutube.ru/api/feeds/blocks/live/"))
                .put(tabJson("Передачи", "videos", 2, "" to "https://rutube.ru/api/video/person/${c.id}/?origin_type_exclude=rshorts"))
                .put(tabJson("Плейлисты", "playlists", 3, "" to "https://rutube.ru/api/playlist/user/${c.id}/")))
    }

    private fun channelVideos(r: Req, id: Int): JSONObject {
        val c = channelOr404(id)
        return page(r, originFilter(r, catalog.videosOf(c)), 20) { videoJson(it) }
    }

    private fun pinnedVideo(r: Req, id: Int): JSONObject {
        val pinned = catalog.pinnedVideo(channelOr404(id))
        return JSONObject().put("results", JSONArray(listOfNotNull(pinned).map { videoJson(it) }))
    }

    private fun playlists(r: Req, id: Int, withEmpty: Boolean): JSONObject {
        val c = channelOr404(id)
        val list = catalog.playlists.filter { it.channel === c && (withEmpty || it.videoIds.isNotEmpty()) }
        return page(r, list, 20) { playlistJson(it) }
    }

    private fun playlistVideos(r: Req, id: Int): JSONObject {
        val p = catalog.playlist(id) ?: throw HttpError(404, "Плейлист не найден.")
        return page(r, p.videoIds.mapNotNull { catalog.video(it) }, 20) { videoJson(it) }
            .put("title", p.title).put("videos_count", p.videoIds.size)
    }

    private fun recommendations(r: Req, v: Catalog.Video): JSONObject {
        val others = catalog.regular.filter { it !== v }
        val list = others.filter { it.channel === v.channel } +
            others.filter { it.channel !== v.channel && it.category == v.category } +
            others.filter { it.channel !== v.channel && it.category != v.category }.sortedByDescending { hits(it) }
        return JSONObject().put("recommendations", JSONArray(list.take(10).map { videoJson(it) }))
    }

    private fun search(r: Req): JSONObject {
        val words = norm(r.params["query"] ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = if (words.isEmpty()) emptyList() else catalog.videos.filter { v ->
            val text = norm("${v.title} ${v.channel.name} ${v.description} ${v.category}")
            words.all { it in text }
        }.sortedByDescending { hits(it) }
        return page(r, found, 20) { videoJson(it) }.put("query", r.params["query"] ?: "")
    }

    private fun norm(s: String) = s.lowercase().replace('ё', 'е')

    private fun shortsFeed(r: Req): JSONObject =
        page(r, catalog.shorts.sortedByDescending { it.created }, 4) { videoJson(it) }

    // ------------------------------------------------------------------ video page

    private fun videoCard(r: Req, v: Catalog.Video) = JSONObject().put("result", JSONObject().put("video", videoJson(v)))

    private fun playOptions(r: Req, v: Catalog.Video): JSONObject {
        val o = videoJson(v)
        val user = r.user
        if (user != null && !v.isLive && !v.isPaid) {
            // Opening a video puts it on top of the history, keeping its position.
            user.history[v.id] = user.history.remove(v.id) ?: 0
        }
        when {
            v.isPaid -> o.put("video_balancer", JSONObject()).put("live_streams", JSONObject().put("hls", JSONArray()))
                .put("stream_type", JSONObject.NULL)
            v.isLive -> o.put("video_balancer", JSONObject())
                .put("live_streams", JSONObject().put("hls", JSONArray().put(
                    JSONObject().put("url", "https://bl.rutube.ru/live/${v.id}.m3u8").put("is_main", true))))
                .put("stream_type", "broadcast")
            else -> {
                val url = "https://bl.rutube.ru/route/${v.id}.m3u8"
                o.put("video_balancer", JSONObject().put("m3u8", url).put("default", url))
                    .put("live_streams", JSONObject().put("hls", JSONArray()))
                    .put("stream_type", JSONObject.NULL)
            }
        }
        return o
    }

    private fun votes(v: Catalog.Video) = JSONObject()
        .put("video_id", v.id).put("positive", likes(v, "like")).put("negative", likes(v, "dislike"))

    private fun reactionJson(v: Catalog.Video, user: User?) = JSONObject()
        .put("video_id", v.id)
        .put("reaction", user?.reactions?.get(v.id) ?: JSONObject.NULL)
        .put("likes_count", likes(v, "like"))
        .put("dislikes_count", likes(v, "dislike"))

    private fun reaction(r: Req, v: Catalog.Video): Resp = when (r.method) {
        "GET" -> Resp(200, JSON, json(reactionJson(v, r.user)))
        "DELETE" -> {
            needUser(r).reactions.remove(v.id)
            Resp(204, JSON, ByteArray(0))
        }
        else -> throw HttpError(405, "Метод «${r.method}» не разрешён.")
    }

    private fun react(r: Req): Resp {
        if (r.method != "POST") throw HttpError(405, "Метод «${r.method}» не разрешён.")
        val user = needUser(r)
        val b = body(r)
        val v = videoOr404(b.optString("videoId", b.optString("video_id", "")))
        val kind = b.optString("reaction", "")
        if (kind != "like" && kind != "dislike") throw HttpError(400, "Неизвестная реакция «$kind».")
        user.reactions.remove(v.id)
        user.reactions[v.id] = kind
        return Resp(201, JSON, json(reactionJson(v, user)))
    }

    private fun liked(r: Req): JSONObject {
        val user = needUser(r)
        val list = user.reactions.entries.filter { it.value == "like" }.map { it.key }.reversed()
            .mapNotNull { catalog.video(it) }
        return page(r, originFilter(r, list), 20) { videoJson(it) }
    }

    /** Comments by cursor: the cursor names the last comment already sent. */
    private fun comments(r: Req, v: Catalog.Video): JSONObject {
        val all = catalog.commentsOf(v)
        return cursorPage(r, all, 20) { c ->
            JSONObject()
                .put("id", c.id)
                .put("text", c.text)
                .put("created_ts", c.created)
                .put("likes_number", c.likes)
                .put("is_pinned", c.pinned)
                .put("user", JSONObject().put("name", c.userName).put("avatar_url", pic("user", Math.floorMod(c.userName.hashCode(), 10000))))
        }.put("comments_count", all.size)
    }

    private fun chat(r: Req, v: Catalog.Video): JSONObject = cursorPage(r, catalog.chatOf(v), 25) { c ->
        JSONObject()
            .put("id", c.id)
            .put("type", "message")
            .put("payload", JSONObject()
                .put("text", c.text)
                .put("created_ts", c.created)
                .put("user", JSONObject().put("name", c.userName).put("avatar_url", pic("user", Math.floorMod(c.userName.hashCode(), 10000)))))
    }

    private fun cursorPage(r: Req, all: List<Catalog.Comment>, defaultLimit: Int, toJson: (Catalog.Comment) -> JSONObject): JSONObject {
        val limit = r.params["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: defaultLimit
        val cursor = r.params["cursor"]
        val from = if (cursor == null) 0 else {
            val after = try {
                String(Base64.getUrlDecoder().decode(cursor)).removePrefix("after:").toInt()
            } catch (e: Exception) {
                throw HttpError(400, "Неверный курсор.")
            }
            all.indexOfFirst { it.id == after } + 1
        }
        val slice = all.subList(minOf(from, all.size), minOf(all.size, from + limit))
        val hasNext = from + slice.size < all.size
        val next = if (hasNext) selfUrl(r, "cursor",
            Base64.getUrlEncoder().withoutPadding().encodeToString("after:${slice.last().id}".toByteArray())) else null
        return JSONObject()
            .put("results", JSONArray(slice.map(toJson)))
            .put("has_next", hasNext)
            .put("next", next ?: JSONObject.NULL)
    }

    private fun position(r: Req, v: Catalog.Video): JSONObject {
        val user = needUser(r)
        val pos = user.history[v.id] ?: 0
        // A video watched to its end starts again from the beginning.
        return JSONObject().put("video_id", v.id).put("pos", if (v.duration > 0 && pos >= v.duration - 5) 0 else pos)
    }

    /** A view beacon: a start counts a view; every later beacon adds 10 s to the viewer's position. */
    private fun beacon(r: Req, v: Catalog.Video): Resp {
        if (r.method != "POST") throw HttpError(405, "Метод «${r.method}» не разрешён.")
        val user = r.params["pid"]?.let { deviceUsers[it] }
        if (r.params["start"] == "1") {
            views[v.id] = (views[v.id] ?: 0) + 1
            if (user != null && !v.isLive) user.history[v.id] = user.history.remove(v.id) ?: 0
        } else if (user != null && !v.isLive) {
            val pos = minOf(v.duration, (user.history.remove(v.id) ?: 0) + 10)
            user.history[v.id] = pos
        }
        return Resp(200, JSON, json(JSONObject().put("ok", true)))
    }

    private fun watchLater(r: Req, v: Catalog.Video): Resp {
        val user = needUser(r)
        return when (r.method) {
            "POST" -> {
                user.watchLater.remove(v.id)
                user.watchLater.add(0, v.id)
                Resp(201, JSON, json(JSONObject().put("video_id", v.id).put("is_added", true)))
            }
            "DELETE" -> {
                user.watchLater.remove(v.id)
                Resp(204, JSON, ByteArray(0))
            }
            "GET" -> Resp(200, JSON, json(JSONObject().put("video_id", v.id).put("is_added", v.id in user.watchLater)))
            else -> throw HttpError(405, "Метод «${r.method}» не разрешён.")
        }
    }

    private fun watchLaterList(r: Req): JSONObject =
        page(r, needUser(r).watchLater.mapNotNull { catalog.video(it) }, 20) { videoJson(it) }

    private fun history(r: Req): JSONObject {
        val user = needUser(r)
        val list = user.history.entries.reversed().mapNotNull { e -> catalog.video(e.key)?.let { it to e.value } }
        return page(r, list, 20) { (v, pos) -> JSONObject().put("video", videoJson(v)).put("position", pos) }
    }

    // ------------------------------------------------------------------ subscriptions

    private fun subscriptionCard(r: Req, model: String, id: Int): Resp {
        val c = channelOr404(id)
        if (c.model != model) throw HttpError(404, "Канал не найден.")
        return when (r.method) {
            "GET" -> Resp(200, JSON, json(JSONObject()
                .put("is_subscribed", r.user?.subscriptions?.contains(c.key) ?: false)
                .put("subscribers_count", subscribers(c))))
            "POST" -> {
                val user = needUser(r)
                if (user.subscriptions.add(c.key)) {
                    // A new subscriber hears about the channel's latest video.
                    catalog.videosOf(c).firstOrNull { !it.isLive }?.let { latest ->
                        notify(user, JSONObject().put("video_name", latest.title).put("name", c.name)
                            .put("video_id", latest.id).put("thumbnail_url", pic("video", latest.id)), "new_video")
                    }
                }
                Resp(201, JSON, json(JSONObject().put("is_subscribed", true).put("subscribers_count", subscribers(c))))
            }
            "DELETE" -> {
                needUser(r).subscriptions.remove(c.key)
                Resp(204, JSON, ByteArray(0))
            }
            else -> throw HttpError(405, "Метод «${r.method}» не разрешён.")
        }
    }

    private fun subscribedChannels(user: User?) =
        user?.subscriptions?.mapNotNull { key -> catalog.channels.firstOrNull { it.key == key } } ?: emptyList()

    private fun subscribedVideos(user: User?) =
        subscribedChannels(user).flatMap { catalog.videosOf(it) }.filter { !it.isLive }.sortedByDescending { it.created }

    private fun subscriptionCards(r: Req): JSONObject {
        val user = needUser(r)
        return page(r, subscribedChannels(user).reversed(), 50) { c ->
            channelObject(c).put("subscription_url", subscriptionUrl(c))
        }
    }

    private fun subscriptionVideos(r: Req): JSONObject {
        val user = needUser(r)
        val channelId = r.params["channel_id"]?.toIntOrNull() ?: 0
        val list = if (channelId > 0) {
            val c = channelOr404(channelId)
            catalog.videosOf(c).filter { !it.isLive }
        } else subscribedVideos(user)
        return page(r, originFilter(r, list), 20) { videoJson(it) }
    }

    // ------------------------------------------------------------------ notifications

    private fun notify(user: User, target: JSONObject, type: String) {
        user.notifications.add(0, JSONObject()
            .put("id", nextNotificationId++)
            .put("type", type)
            .put("is_read", false)
            .put("created_ts", java.time.LocalDateTime.now().withNano(0).toString())
            .put("target_data", target))
    }

    /** Reading the list marks every notification read. */
    private fun notifications(r: Req): JSONObject {
        val user = needUser(r)
        val result = page(r, user.notifications, 20) { JSONObject(it.toString()) }
        user.notifications.forEach { it.put("is_read", true) }
        return result
    }

    private fun notificationCount(r: Req) =
        JSONObject().put("count", needUser(r).notifications.count { !it.optBoolean("is_read") })

    // ------------------------------------------------------------------ sign-in

    private fun userFor(email: String): User = users.getOrPut(email) {
        User(nextUserId++, email).also { user ->
            notify(user, JSONObject().put("title", "Добро пожаловать!")
                .put("text", "Подписывайтесь на каналы, чтобы не пропускать новые видео."), "welcome")
        }
    }

    private fun issueToken(user: User): String {
        val token = hex(20)
        user.tokens.add(token)
        tokens[token] = user
        return token
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun loginEmail(r: Req): JSONObject {
        val email = body(r).optString("email", "").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            throw HttpError(400, "Введите корректный адрес электронной почты.")
        }
        val code = (random.nextInt(900000) + 100000).toString()
        val verificationId = hex(12)
        pendingLogins[verificationId] = email to code
        issuedCodes[email] = code
        return JSONObject().put("verification_id", verificationId).put("code_length", code.length)
    }

    private fun loginCode(r: Req): JSONObject {
        val b = body(r)
        val pending = pendingLogins[b.optString("verification_id", "")]
            ?: throw HttpError(400, "Запрос на вход устарел, запросите код ещё раз.")
        if (b.optString("code", "").trim() != pending.second) throw HttpError(400, "Неверный код.")
        pendingLogins.remove(b.optString("verification_id"))
        val user = userFor(pending.first)
        return JSONObject().put("token", issueToken(user))
            .put("user", JSONObject().put("id", user.id).put("name", user.name).put("login", user.email))
    }

    private fun accountProfile(r: Req): JSONObject {
        val user = needUser(r)
        return JSONObject().put("id", user.id).put("name", user.name).put("login", user.email)
            .put("email", user.email).put("avatar_url", pic("user", user.id))
    }

    // ------------------------------------------------------------------ media

    private fun master(v: Catalog.Video, live: Boolean): Resp {
        if (v.isPaid) throw HttpError(403, "Видео доступно по подписке.")
        if (v.isLive != live) throw HttpError(404, "Поток не найден.")
        val text = StandInMedia.masterPlaylist { q ->
            "https://river-1.rutube.ru/${if (live) "hls-live" else "hls"}/${v.id}/${q.name}/index.m3u8"
        }
        return Resp(200, M3U8, text.toByteArray(), "no-cache")
    }

    private fun mediaPlaylist(live: Boolean, v: Catalog.Video, quality: String): Resp {
        StandInMedia.quality(quality) ?: throw HttpError(404, "Нет такого качества.")
        if (v.isPaid || v.isLive != live) throw HttpError(404, "Поток не найден.")
        val text = if (live) StandInMedia.livePlaylist((System.currentTimeMillis() - startedAt) / 1000)
        else StandInMedia.vodPlaylist(v.duration)
        return Resp(200, M3U8, text.toByteArray(), "no-cache")
    }

    private fun segment(live: Boolean, v: Catalog.Video, quality: String, n: Long): Resp {
        val q = StandInMedia.quality(quality) ?: throw HttpError(404, "Нет такого качества.")
        if (v.isPaid || v.isLive != live) throw HttpError(404, "Поток не найден.")
        val seconds = if (live) StandInMedia.SEGMENT_SECONDS else {
            if (n >= StandInMedia.segmentCount(v.duration)) throw HttpError(404, "Нет такого куска.")
            minOf(StandInMedia.SEGMENT_SECONDS.toLong(), maxOf(1, v.duration) - n * StandInMedia.SEGMENT_SECONDS).toInt()
        }
        return Resp(200, "video/mp2t", StandInMedia.segment(q, n, seconds), "public, max-age=86400")
    }

    private val pictures = HashMap<String, ByteArray>()

    /** A solid-colour picture; `size` (s, m, l, xl, xxl) picks the width, the kind the shape. */
    private fun picture(r: Req, kind: String, key: String): Resp {
        val size = r.params["size"]
        val width = if (size == null) 320 else StandInMedia.sizeWidths[size]
            ?: throw HttpError(400, "Неизвестный размер «$size».")
        val height = when (kind) {
            "avatar", "user" -> width
            "cover" -> width / 4
            else -> width * 9 / 16
        }
        val bytes = pictures.getOrPut("$kind/$key/$width") { StandInMedia.png(width, height, StandInMedia.colourOf("$kind/$key")) }
        return Resp(200, "image/png", bytes, "public, max-age=86400")
    }

    companion object {
        const val JSON = "application/json; charset=utf-8"
        const val M3U8 = "application/vnd.apple.mpegurl"

        private fun json(o: JSONObject) = o.toString().toByteArray(Charsets.UTF_8)

        fun parseQuery(query: String?): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            if (query.isNullOrEmpty()) return map
            for (part in query.split('&')) {
                if (part.isEmpty()) continue
                val k = URLDecoder.decode(part.substringBefore('='), "UTF-8")
                val v = URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
                if (k !in map) map[k] = v
            }
            return map
        }
    }
}
