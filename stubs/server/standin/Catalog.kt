/*
 * Stand-in: part of the stand-in API server used by the tests and the start command (not app code).
 * The server's own small data set: channels (one of them a TV channel), videos, shorts, a live
 * broadcast, a paid film, playlists, comments and live chat, and the showcase (home feed) tabs
 * with their blocks. Everything here is invented for the stand-in.
 */
package standin

import java.security.MessageDigest

/**
 * Holds a fixed in-memory catalogue of six channels and the videos, playlists, comments, live chat
 * and home-feed tabs built from them. The init block adds each video through a local helper that
 * looks up its channel (the channel must exist, or the !! throws), takes the MD5 hex of the title
 * as the id, puts shorts in the "Shorts" category and fills in defaults: likes of hits / 40 and
 * dislikes of hits / 900, so 990 hits gives 24 likes and 1 dislike. Playlists list their videos as
 * ids recomputed from titles, so a title in a playlist must match a video title exactly, or the id
 * points at no video. videosOf matches channels by identity, which works because every video holds
 * the same instance from the channels list. Comments are made on first request from the video id's
 * hash, so they repeat from call to call, and are cached in a map locked on itself. Live
 * broadcasts get no comments but always 60 chat messages.
 */
class Catalog {

    class Channel(
        val id: Int,
        val name: String,
        val isTv: Boolean,
        val description: String,
        val baseSubscribers: Int,
        val category: String,
    ) {
        val model get() = if (isTv) "tv" else "userchannel"
        val key get() = "$model:$id"
    }

    class Video(
        val id: String,
        val channel: Channel,
        val title: String,
        val description: String,
        /** Seconds; 0 for a live broadcast. */
        val duration: Int,
        val baseHits: Int,
        /** yyyy-MM-dd'T'HH:mm:ss */
        val created: String,
        val category: String,
        val age: Int,
        val isShort: Boolean,
        val isLive: Boolean,
        val isPaid: Boolean,
        val baseLikes: Int,
        val baseDislikes: Int,
    )

    class Playlist(val id: Int, val channel: Channel, val title: String, val videoIds: List<String>)

    class Comment(
        val id: Int,
        val userName: String,
        val text: String,
        val created: String,
        val likes: Int,
        val pinned: Boolean,
    )

    val channels = listOf(
        Channel(1001, "Кухня у Марины", false, "Домашние рецепты без сложных продуктов. Новое видео каждую субботу.", 15400, "Еда"),
        Channel(1002, "Техноблог Сергея", false, "Обзоры смартфонов и ноутбуков, советы по настройке и сборке компьютеров.", 238000, "Технологии"),
        Channel(1003, "Дороги России", false, "Путешествуем по стране на машине, поезде и пешком.", 4700, "Путешествия"),
        Channel(1004, "Футбольный разбор", false, "Тактика, голы и разборы матчей.", 1200000, "Спорт"),
        Channel(1005, "Мастерская Петровича", false, "Столярка и ремонт своими руками.", 87, "Хобби"),
        Channel(42, "Познавательный ТВ", true, "Телеканал о науке, природе и истории. Эфир круглые сутки.", 56000, "ТВ"),
    )

    fun channel(id: Int): Channel? = channels.firstOrNull { it.id == id }

    val videos: List<Video>

    init {
        val list = ArrayList<Video>()
        fun add(ch: Int, title: String, duration: Int, hits: Int, created: String, age: Int = 0,
                short: Boolean = false, live: Boolean = false, paid: Boolean = false,
                likes: Int = hits / 40, dislikes: Int = hits / 900, description: String = "") {
            val c = channel(ch)!!
            list.add(Video(idOf(title), c, title, description.ifEmpty { "$title. ${c.description}" }, duration, hits,
                created, if (short) "Shorts" else c.category, age, short, live, paid, likes, dislikes))
        }
        add(1001, "Борщ за 30 минут: простой рецепт", 754, 125300, "2024-11-02T12:30:00", likes = 4100, dislikes = 37,
            description = "Готовим настоящий борщ на говяжьем бульоне быстро. Список продуктов — в комментарии.")
        add(1001, "Пельмени ручной лепки", 1312, 48200, "2024-10-19T10:00:00")
        add(1001, "Блины на молоке — тонкие и без комочков", 545, 990, "2024-09-28T09:15:00")
        add(1001, "Три салата к праздничному столу", 892, 15600, "2024-12-14T11:00:00")
        add(1001, "Шарлотка за минуту", 58, 310, "2024-12-21T16:40:00")
        add(1001, "Секрет хрустящей картошки", 32, 77000, "2024-12-20T18:00:00", short = true)
        add(1001, "Как быстро почистить чеснок", 18, 15200, "2024-12-10T18:00:00", short = true)
        add(1002, "Обзор смартфона: месяц спустя", 1085, 312000, "2024-12-01T15:00:00", likes = 9800, dislikes = 420)
        add(1002, "Собираем компьютер для учёбы", 2710, 54300, "2024-11-15T14:00:00", age = 6)
        add(1002, "Как продлить жизнь батарее ноутбука", 640, 23800, "2024-10-30T13:00:00")
        add(1002, "Умный дом своими руками", 1500, 8800, "2024-12-18T17:30:00")
        add(1002, "Фишка Android, о которой мало кто знает", 27, 96000, "2024-12-19T12:00:00", short = true)
        add(1002, "Зарядка на ночь: миф или правда?", 41, 44100, "2024-12-05T12:00:00", short = true)
        add(1003, "Байкал зимой: лёд и маршруты", 1820, 87000, "2024-02-20T08:00:00")
        add(1003, "Золотое кольцо за выходные", 1260, 12100, "2024-06-08T09:00:00")
        add(1003, "Камчатка: вулканы и гейзеры", 2400, 31500, "2024-08-25T07:30:00", age = 6)
        add(1003, "Поезд Москва — Владивосток", 3725, 6400, "2024-11-11T06:00:00")
        add(1003, "Рассвет над Эльбрусом", 15, 5300, "2024-12-02T07:00:00", short = true)
        add(1004, "Разбор матча: тактика и ошибки", 1434, 2500000, "2024-12-16T21:00:00", age = 12, likes = 61000, dislikes = 2300)
        add(1004, "Лучшие голы тура", 420, 870000, "2024-12-17T20:00:00")
        add(1004, "Как тренироваться вратарю", 960, 41000, "2024-11-27T19:00:00")
        add(1004, "Гол через себя", 12, 310000, "2024-12-17T22:00:00", short = true)
        add(1004, "Финт дня", 20, 120000, "2024-12-12T22:00:00", short = true)
        add(1005, "Полка из фанеры за вечер", 780, 87, "2024-12-08T18:00:00", likes = 9, dislikes = 0)
        add(1005, "Ремонт старого стула", 1100, 230, "2024-11-24T18:00:00", likes = 12, dislikes = 1)
        add(1005, "Точим нож за минуту", 45, 1900, "2024-12-15T18:00:00", short = true)
        add(42, "Познавательный ТВ — прямой эфир", 0, 15300, "2024-12-22T00:00:00", age = 12, live = true,
            description = "Круглосуточный эфир: документальные фильмы о природе, науке и истории.")
        add(42, "Тайны океана. Выпуск 1", 2600, 73000, "2024-10-01T20:00:00", age = 12)
        add(42, "Тайны океана. Выпуск 2", 2580, 61000, "2024-10-08T20:00:00", age = 12)
        add(42, "Как устроена Вселенная", 3100, 99000, "2024-09-15T20:00:00", age = 6)
        add(42, "Документальный фильм «Север»", 5400, 12000, "2024-12-10T20:00:00", age = 16, paid = true,
            description = "Фильм о жизни за полярным кругом. Доступен по подписке.")
        videos = list
    }

    fun video(id: String): Video? = videos.firstOrNull { it.id == id }

    fun videoByTitle(title: String): Video = videos.first { it.title == title }

    /** Ordinary videos: not shorts, not live. */
    val regular get() = videos.filter { !it.isShort && !it.isLive }
    val shorts get() = videos.filter { it.isShort }
    val live get() = videos.filter { it.isLive }

    fun videosOf(channel: Channel) = videos.filter { it.channel === channel }.sortedByDescending { it.created }

    val playlists: List<Playlist> = listOf(
        Playlist(501, channel(1001)!!, "Супы", titles("Борщ за 30 минут: простой рецепт", "Пельмени ручной лепки")),
        Playlist(502, channel(1001)!!, "Выпечка", titles("Блины на молоке — тонкие и без комочков", "Шарлотка за минуту")),
        Playlist(511, channel(1002)!!, "Обзоры", titles("Обзор смартфона: месяц спустя", "Как продлить жизнь батарее ноутбука")),
        Playlist(521, channel(1003)!!, "Сибирь и Дальний Восток", titles("Байкал зимой: лёд и маршруты", "Камчатка: вулканы и гейзеры", "Поезд Москва — Владивосток")),
        Playlist(531, channel(1004)!!, "Разборы матчей", titles("Разбор матча: тактика и ошибки")),
        Playlist(541, channel(1005)!!, "Черновики", emptyList()),
        Playlist(551, channel(42)!!, "Тайны океана", titles("Тайны океана. Выпуск 1", "Тайны океана. Выпуск 2")),
    )

    fun playlist(id: Int): Playlist? = playlists.firstOrNull { it.id == id }

    /** The pinned video of a channel: its most watched ordinary video, none for the smallest one. */
    fun pinnedVideo(channel: Channel): Video? =
        if (channel.baseSubscribers < 1000) null
        else videosOf(channel).filter { !it.isShort && !it.isLive }.maxByOrNull { it.baseHits }

    // ------------------------------------------------------------------ comments and chat

    private val commenters = listOf("Анна К.", "Дмитрий", "Ольга Петрова", "Игорь", "Светлана", "Максим",
        "Екатерина", "Алексей Н.", "Наталья", "Павел")
    private val remarks = listOf(
        "Отличное видео, спасибо!", "Очень полезно, сохранил себе.", "Смотрю уже второй раз.",
        "А можно подробнее про начало?", "Интересно, жду продолжения.", "Звук немного тихий, а так всё супер.",
        "Спасибо автору за труд!", "Попробовал — получилось с первого раза.", "Лучший канал по этой теме.",
        "Подписался, буду следить.", "Где можно найти ссылки из видео?", "Всё понятно и по делу.",
    )

    private val comments = HashMap<String, List<Comment>>()

    /** Comments of a video, newest first; the count follows from the video's popularity. */
    fun commentsOf(video: Video): List<Comment> = synchronized(comments) {
        comments.getOrPut(video.id) {
            if (video.isLive) return@getOrPut emptyList()
            val count = when {
                video.baseHits >= 100_000 -> 47
                video.baseHits >= 10_000 -> 12
                video.baseHits >= 1_000 -> 3
                else -> 0
            }
            val seed = Math.floorMod(video.id.hashCode(), 97)
            List(count) { i ->
                val pinned = i == 0 && count > 10
                Comment(
                    id = seed * 1000 + i + 1,
                    userName = if (pinned) video.channel.name else commenters[(seed + i) % commenters.size],
                    text = if (pinned) "Спасибо, что смотрите! Пишите вопросы здесь." else remarks[(seed + i * 5) % remarks.size],
                    created = "2024-12-%02dT%02d:%02d:00".format(22 - minOf(20, i / 3), 23 - (i % 20), (i * 7) % 60),
                    likes = if (pinned) 120 else (seed * (i + 3)) % 40,
                    pinned = pinned,
                )
            }
        }
    }

    /** Chat messages of a live broadcast, the newest first. */
    fun chatOf(video: Video): List<Comment> =
        if (!video.isLive) emptyList() else List(60) { i ->
            Comment(90000 + i, commenters[(i * 3) % commenters.size],
                listOf("Всем привет!", "Отличный эфир", "Откуда смотрите?", "Из Казани", "Интересная тема",
                    "Спасибо каналу", "Звук хороший", "А запись будет?")[i % 8],
                "2024-12-22T%02d:%02d:00".format(12 - i / 30, 59 - (i % 30) * 2), 0, false)
        }

    // ------------------------------------------------------------------ showcase

    /** A block of the home feed: a resource of a tab, answered at /api/feeds/blocks/<slug>/. */
    class Tab(val name: String, val slug: String, val order: Int, val blocks: List<Pair<String, String>>,
              val inline: Set<String> = emptySet())

    /** The showcase tabs of tab_new_main. Block slugs are answered by ApiServer.block. */
    val mainTabs = listOf(
        Tab("Главная", "main", 1, listOf(
            "Продолжить просмотр" to "continue",
            "Популярное" to "popular",
            "Каналы" to "channels",
            "Подборки" to "promo",
            "Из ваших подписок" to "subscriptions",
            "Новое" to "new",
            "В эфире" to "live",
            "Shorts" to "shorts",
        ), inline = setOf("promo")),
        Tab("Еда", "food", 2, listOf("Рецепты" to "category-food", "Каналы о еде" to "channels-food")),
        Tab("Технологии", "tech", 3, listOf("Обзоры и советы" to "category-tech", "Каналы" to "channels-tech")),
        Tab("Путешествия", "travel", 4, listOf("Маршруты" to "category-travel")),
        Tab("Спорт", "sport", 5, listOf("Футбол" to "category-sport", "Лучшие моменты" to "shorts-sport")),
        Tab("ТВ", "tv", 6, listOf("Прямой эфир" to "live", "Телеканалы" to "channels-tv", "Передачи" to "category-tv")),
    )

    /** The older showcase (tab_main_2023_ruts), which the app falls back to. */
    val fallbackTabs = listOf(
        Tab("Главная", "main", 1, listOf("Популярное" to "popular", "Новое" to "new", "Каналы" to "channels")),
        Tab("Рекомендации", "recommended", 2, listOf("Для вас" to "popular")),
    )

    /** Promo cards of the "promo" block: title, the feed path the card opens. */
    val promos = listOf(
        "Лучшее о путешествиях" to "/api/feeds/collections/travel/",
        "Всё о футболе" to "/api/feeds/collections/football/",
        "Готовим вместе" to "/api/feeds/collections/food/?sort=popular",
    )

    companion object {
        /** A stable 32-digit hex id made from a title, like the ids of the real service. */
        fun idOf(title: String): String =
            MessageDigest.getInstance("MD5").digest(("standin:$title").toByteArray())
                .joinToString("") { "%02x".format(it) }

        private fun titles(vararg t: String) = t.map { idOf(it) }
    }
}
