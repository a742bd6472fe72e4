/*
 * Tests FeedActivity in its forms: a channel page, a page opened by an API path, and the rules
 * that turn a page's tab description into sections. The channel page covers the header, tabs,
 * subscribe toggle and playlists. Path pages come as plain results or as tabs. Every page is built
 * through open. The extension helpers read the adapter's rows, header titles and tab texts while
 * waitUntil polls until the test server's answers have been shown.
 */
package ru.ralbenix.rutube

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.auth.RutubeHeaders
import app.ui.FeedAdapter.RowItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.ralbenix.rutube.ui.FeedActivity

class FeedActivityTest : AppTest() {
    /** MainActivity, which opens these pages, has set up the device ids before. */
    private fun open(intent: Intent): FeedActivity {
        // Assigning the preferences here lets a page open without MainActivity having been built
        // in the test.
        RutubeHeaders.prefs = context.getSharedPreferences("rutube_ids", Context.MODE_PRIVATE)
        return Robolectric.buildActivity(FeedActivity::class.java, intent).setup().get()
    }

    /**
     * The busy indicator being gone is taken as the sign that a page finished loading.
     */
    private fun FeedActivity.loaded() = busy.visibility == View.GONE
    private fun FeedActivity.tabTitles() = texts(tabsPanel)
    private fun FeedActivity.playlists() = adapter.rows.filterIsInstance<RowItem.PlaylistRow>().map { it.item.title }
    private fun FeedActivity.subscribeText() = header.findViewById<TextView>(R.id.channel_subscribe).text.toString()

    /**
     * Expected titles come from the catalog in catalog order, split by isShort, so the videos tab
     * and the Shorts tab can each be compared whole.
     */
    private fun titles(channel: Int, shorts: Boolean) =
        server.catalog.videosOf(server.catalog.channel(channel)!!).filter { it.isShort == shorts }.map { it.title }

    @Test
    fun channelPageHeaderTabsSubscribeAndPlaylist() {
        val email = "channel-page@example.ru"
        signIn(email)
        val page = open(FeedActivity.channelIntent(context, 1002, "Техноблог"))
        // The channel page opens on its main tab; the playlist row "Обзоры" showing is the sign
        // that tab has loaded.
        waitUntil("the main tab") { page.playlists() == listOf("Обзоры") }
        assertTrue(texts(page.header).containsAll(listOf("Техноблог Сергея", "238 тыс подписчиков")))
        assertEquals(listOf("Главная", "Видео", "Shorts", "Плейлисты", "Информация"), page.tabTitles())
        assertEquals(listOf("Закреплено", "Видео", "Плейлисты"), page.adapter.headerTitles)
        assertEquals("Обзор смартфона: месяц спустя", page.adapter.videoTitles[0])

        tapText(page.tabsPanel, "Видео")
        waitUntil("the videos tab") { page.adapter.videoTitles == titles(1002, false) }
        // Shorts chosen while a block of the videos tab is on its way: that block is dropped.
        val asked = server.requests.size
        tapText(page.tabsPanel, "Видео")
        shadowOf(Looper.getMainLooper()).idle()
        answeredWhileHeld(asked, "/api/video/person/1002/")
        tapText(page.tabsPanel, "Shorts")
        waitUntil("the shorts tab") { page.adapter.videoTitles == titles(1002, true) }
        tapText(page.tabsPanel, "Информация")
        waitForText({ page.list }, server.catalog.channel(1002)!!.description)

        // The subscription state arrives separately from the page. Each tap flips it, and the
        // server's record for "userchannel:1002" is checked after subscribing and after
        // unsubscribing.
        waitUntil("the subscription state") { page.subscribeText() == "Подписаться" }
        tapText(page.header, "Подписаться")
        waitUntil("subscribed") { page.subscribeText() == "Вы подписаны" }
        assertTrue("userchannel:1002" in server.user(email)!!.subscriptions)
        tapText(page.header, "Вы подписаны")
        waitUntil("unsubscribed") { page.subscribeText() == "Подписаться" }
        assertTrue("userchannel:1002" !in server.user(email)!!.subscriptions)

        tapText(page.tabsPanel, "Плейлисты")
        waitUntil("the playlists tab") { page.playlists() == listOf("Обзоры") }
        tapText(page.list, "Обзоры")
        val playlist = follow(page, FeedActivity::class.java)
        waitUntil("the playlist") { playlist.loaded() }
        assertEquals(listOf("Обзор смартфона: месяц спустя", "Как продлить жизнь батарее ноутбука"), playlist.adapter.videoTitles)
        // A playlist page shows no tab strip.
        assertEquals(View.GONE, playlist.tabsScroll.visibility)
    }

    @Test
    fun pathPagesShowTabsOrPlainResults() {
        val travel = open(FeedActivity.pathIntent(context, "/api/feeds/collections/travel/", "Путешествия"))
        waitUntil("the travel results") { travel.loaded() }
        assertEquals(View.GONE, travel.tabsScroll.visibility)
        // A collection path has no tabs, and its results are compared sorted because their order
        // is not fixed here.
        assertEquals(titles(1003, false).sorted(), travel.adapter.videoTitles.sorted())

        val tv = open(FeedActivity.pathIntent(context, "/api/feeds/tv42/", null))
        waitUntil("the TV page") { tv.loaded() && tv.adapter.count > 0 }
        assertEquals(listOf("Эфир", "Передачи", "Плейлисты"), tv.tabTitles())
        assertEquals(listOf("Познавательный ТВ — прямой эфир"), tv.adapter.videoTitles)
        // Signed out, tapping subscribe on the TV page only shows need_sign_in; counting POST
        // requests before and after shows nothing was sent.
        val posts = server.requests.count { it.method == "POST" }
        tapText(tv.header, "Подписаться")
        assertEquals(tv.getString(R.string.need_sign_in), tv.status.text.toString())
        assertEquals(posts, server.requests.count { it.method == "POST" })
    }

    @Test
    fun sectionRules() {
        // Builds one tab of the page JSON with its name, order_number and resources whose URLs
        // point at /t/rules/<block>/ on the test server.
        fun tab(name: String, order: Int, vararg blocks: String) = """{"name":"$name","order_number":$order,"resources":[""" +
            blocks.joinToString(",") { """{"name":"$it","url":"https://rutube.ru/t/rules/$it/"}""" } + "]}"
        fun answer(p: String, results: String) = server.respond("/t/rules/$p/", 200, """{"results":[$results]}""".toByteArray())
        // Tabs are given out of order: Три (3), Ноль (0, no blocks), Один (1: mixed, broken,
        // channels), Два (2: empty). Expected tabs are Один, Два, Три: sorted by order_number,
        // with the blockless Ноль dropped.
        server.respond("/t/rules/page/", 200, ("""{"tabs":[${tab("Три", 3, "c")},${tab("Ноль", 0)},""" +
            """${tab("Один", 1, "mixed", "broken", "channels")},${tab("Два", 2, "empty")}]}""").toByteArray())
        // In mixed, the item with a null duration and a videos_count is the one expected among the
        // playlists.
        answer("mixed", """{"id":"v1","title":"Ролик","duration":60},{"id":7,"title":"Подборка","duration":null,"videos_count":3}""")
        server.fail("/t/rules/broken/", 500)
        answer("channels", """{"object":{"id":5,"name":"Канал"}}""")
        answer("empty", "")
        answer("c", """{"id":"v3","title":"Ролик","duration":60}""")

        val page = open(FeedActivity.pathIntent(context, "/t/rules/page/", null))
        waitUntil("the first tab") { page.adapter.rows.any { it is RowItem.ChannelRow } }
        assertEquals(listOf("Один", "Два", "Три"), page.tabTitles())
        // The block that failed with 500 leaves no header, while the blocks around it still show.
        assertEquals(listOf("mixed", "channels"), page.adapter.headerTitles)
        assertEquals(listOf("Подборка"), page.playlists())
        assertEquals(emptyList<String>(), page.adapter.videoTitles)
        assertEquals(1, page.adapter.rows.count { it is RowItem.ChannelRow })

        tapText(page.tabsPanel, "Два")
        // A tab whose only block has no results ends loaded with the nothing_here status.
        waitUntil("the empty tab") { page.loaded() }
        assertEquals(page.getString(R.string.nothing_here), page.status.text.toString())
    }
}
