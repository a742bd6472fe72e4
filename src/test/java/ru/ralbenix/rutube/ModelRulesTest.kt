/*
 * Unit checks, run under Robolectric, for the JSON rules beneath the model layer. JsonHelper's
 * defaults and coercions, FeedParser's sorting of one mixed results array into videos, channels
 * and cards, and the labels and fallbacks of Video and PlaylistItem are each fed small literal
 * JSON and compared with expected lists.
 */
package ru.ralbenix.rutube

import app.auth.JsonHelper
import app.model.FeedParser
import app.model.PlaylistItem
import app.model.Video
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    @Test
    fun jsonHelperFallsBackToDefaultsAndCoercesValues() {
        val j = JSONObject("""{"n":null,"d":7.9,"s":"12","bad":"x","z":0,"yes":"yes","e":"","o":{},"a":[{},2]}""")
        // A null object, a missing key and JSON null all give the default; a number comes back as
        // its text "7.9" and an object as "{}".
        assertEquals(listOf("d", "d", "d", "7.9", "{}"), listOf(null to "s", j to "no", j to "n", j to "d", j to "o")
            .map { (o, k) -> JsonHelper.optString(o, k, "d") })
        // 7.9 truncates to 7 and the string "12" is parsed; non-numeric text, JSON null and a null
        // object fall back to 5.
        assertEquals(listOf(7, 12, 5, 5, 5), listOf(j to "d", j to "s", j to "bad", j to "n", null to "s")
            .map { (o, k) -> JsonHelper.optInt(o, k, 5) })
        // With default true, 0 and the string "yes" read as false, while an object and JSON null
        // fall back to the default.
        assertEquals(listOf(false, false, true, true), listOf("z", "yes", "o", "n").map { JsonHelper.optBoolean(j, it, true) })
        // The number 2 and the capitalised string "True" both read as true.
        assertEquals(listOf(true, true), listOf("d", "s").map { JsonHelper.optBoolean(JSONObject("""{"d":2,"s":"True"}"""), it, false) })
        // An empty string counts as absent, just like JSON null.
        assertEquals(listOf(null, null, "12"), listOf("e", "n", "s").map { JsonHelper.optNonEmptyString(j, it) })
        // Element 1 is the number 2 and "a" is an array, so neither yields an object.
        assertNull(JsonHelper.optJSONObjectAt(j.getJSONArray("a"), 1))
        assertNull(JsonHelper.optJSONObject(j, "a"))
    }

    @Test
    fun feedParserSortsItemsIntoVideosChannelsAndCards() {
        // The array mixes a bare number, video items at three nesting levels (top, "video",
        // "data"), an ad, an empty id, two cards and four channel objects, two of them lacking an
        // id or a name.
        val results = JSONArray("""[5, {"id":"a1","duration":65,"thumbnail_url":"t"}, {"video":{"id":"b2"}}, {"data":{"id":"c3"}},
            {"type":"ad","id":"ad"}, {"id":""},
            {"id":"p1","title":"Подборка","target":"feed","related":{"url":"https://rutube.ru/feeds/x/?a=1"},"picture":"","picture_dark":"pd"},
            {"id":"p2","title":"Акция","thumbnail_url":null,"button":{"button_url":"u"},"catalog_picture":"cp"},
            {"object":{"id":1001,"name":"Кухня","picture":"","avatar_url":"av","subscription_url":"https://rutube.ru/api/subscription/card/userchannel/1001"}},
            {"object":{"id":42,"name":"ТВ","absolute_url":"https://rutube.ru/metainfo/tv/42/"}},
            {"object":{"id":0,"name":"Без id"}}, {"object":{"id":7,"name":""}}]""")
        // Only the three video-shaped items survive; the number, the ad, the empty id and the
        // cards are dropped.
        assertEquals(listOf("a1", "b2", "c3"), FeedParser.parseVideos(results).map { it.id })
        // c3 has no title, so the fallback title is used.
        assertEquals("Без названия", FeedParser.parseVideos(results)[2].title)

        val channels = FeedParser.parseChannels(results)
        assertEquals(listOf("Кухня", "ТВ"), channels.map { it.name })
        // An empty picture falls through to avatar_url; the TV channel has neither.
        assertEquals(listOf("av", null), channels.map { it.posterUrl })
        // The TV channel's path is built from the id in its absolute_url, 42 giving
        // /api/feeds/tv42/; the ordinary channel gets none.
        assertEquals(listOf(null, "/api/feeds/tv42/"), channels.map { it.tvFeedPath })

        val cards = FeedParser.parseCards(results)
        assertEquals(listOf("Подборка", "Акция"), cards.map { it.title })
        // Only the related URL's path and query are kept; the second card has no related link.
        assertEquals(listOf("/feeds/x/?a=1", null), cards.map { it.url })
        // An empty picture falls back to picture_dark, and a null thumbnail_url to
        // catalog_picture.
        assertEquals(listOf("pd", "cp"), cards.map { it.pictureUrl })
    }

    @Test
    fun videoLabelsAndPlaylistCounts() {
        fun video(json: String) = Video(JSONObject(json))
        // Durations take numbers or numeric strings: 65 gives 1:05, 3725 = 3600 + 120 + 5 gives
        // 1:02:05, null gives "", and is_on_air overrides any duration.
        assertEquals(listOf("1:05", "1:02:05", "", "В эфире"), listOf("""{"duration":65}""", """{"duration":"3725"}""",
            """{"duration":null}""", """{"duration":600,"is_on_air":1}""").map { video(it).durationLabel() })
        // 1500 keeps one decimal with a comma, 25400 drops it to 25; millions follow the same
        // pattern, and zero hits give no label.
        assertEquals(listOf("", "999 просмотров", "1,5 тыс. просмотров", "25 тыс. просмотров", "2,5 млн просмотров", "12 млн просмотров"),
            listOf(0, 999, 1500, 25400, 2_500_000, 12_000_000).map { video("""{"hits":$it}""").viewsLabel() })
        // Endings follow Russian number agreement: 1 and 21 singular, 3 the few-form, 5, 11 and
        // 112 the many-form; 1999 and 2500000 are truncated, not rounded, to 1 тыс and 2 млн.
        assertEquals(listOf("", "1 подписчик", "3 подписчика", "5 подписчиков", "11 подписчиков", "21 подписчик",
            "112 подписчиков", "1 тыс подписчиков", "2 млн подписчиков"),
            listOf(0, 1, 3, 5, 11, 21, 112, 1999, 2_500_000).map { Video.subscribersLabel(it) })
        // A null author name falls back to feed_name, and pg_rating.age becomes "16+".
        val v = video("""{"author":{"name":null},"feed_name":"Канал","preview_url":"p","pg_rating":{"age":16}}""")
        assertEquals(listOf("Канал", "p", "16+"), listOf(v.authorName, v.previewUrl, v.ageLabel()))
        assertEquals("Неизвестный автор", video("{}").authorName)

        // videos_count 0 counts as missing, so video_count 4 is used; picture is taken when
        // thumbnail_url is missing, and a missing title reads "Плейлист".
        val counted = PlaylistItem(JSONObject("""{"videos_count":0,"video_count":4,"picture":"p","author":{"name":"А"}}"""))
        assertEquals(listOf<Any?>(4, "p", "Плейлист", "А"), listOf(counted.videoCount, counted.thumbnailUrl, counted.title, counted.authorName))
        // With both counts nonzero videos_count wins, thumbnail_url wins over picture, and a
        // missing author gives an empty name.
        val both = PlaylistItem(JSONObject("""{"videos_count":3,"video_count":9,"thumbnail_url":"t","picture":"p"}"""))
        assertEquals(listOf<Any?>(3, "t", ""), listOf(both.videoCount, both.thumbnailUrl, both.authorName))
    }
}
