/*
 * Tests the home tab, a VideoDetailFragment kept as the only child of MainActivity's section
 * frame. Covered are the showcase chips and blocks loaded per chosen tab and as the list scrolls.
 * Also covered are refresh by pull, tile taps that open the player or feed screens, the fallback
 * showcase on HTTP errors, and how showcase tabs are sorted and filtered. startedScreen is top
 * level so other tests, such as the appearance test, can check which screen an activity started.
 */
package ru.ralbenix.rutube

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.ui.FeedAdapter.RowItem
import app.ui.VideoDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.ralbenix.rutube.player.PlayerActivity
import ru.ralbenix.rutube.ui.FeedActivity

/** The intent of the screen [this] started last, which must be of class [cls]. */
fun Activity.startedScreen(cls: Class<*>): Intent {
    // Robolectric's nextStartedActivity takes the intent off the queue, so each call inspects a
    // newer start.
    val intent = shadowOf(this).nextStartedActivity ?: throw AssertionError("nothing was started")
    assertEquals(cls.name, intent.component?.className)
    return intent
}

class HomeTabTest : AppTest() {
    private fun home(main: MainActivity) = main.findViewById<FrameLayout>(R.id.section).getChildAt(0) as VideoDetailFragment

    private fun headers(home: VideoDetailFragment) = home.adapter.headerTitles

    private fun chips(home: VideoDetailFragment) = texts(home.findViewById<View>(R.id.chips))

    /** Taps tile [index] of the first row of type [T], bound as the list binds it. */
    private inline fun <reified T : RowItem> tapTile(home: VideoDetailFragment, index: Int) {
        val position = home.adapter.rows.indexOfFirst { it is T }
        // The row is bound through adapter.getView as the list would bind it, so its tiles carry
        // the same click handlers.
        val row = home.adapter.getView(position, null, home.feedList)
        (row.findViewById<ViewGroup>(R.id.carousel_strip) ?: row as ViewGroup).getChildAt(index).performClick()
    }

    private fun blockRequests(slug: String) = server.requests.count { it.path == "/api/feeds/blocks/$slug/" }

    @Test
    fun homeShowsShowcaseTabsAndLoadsBlocksAsTheListScrolls() {
        // The live block count is taken before start to show the live block is not requested until
        // the list scrolls to it.
        val live = blockRequests("live")
        val main = startMain()
        val home = home(main)
        waitUntil("chips") { chips(home).isNotEmpty() }
        assertEquals(listOf("Главная", "Еда", "Технологии", "Путешествия", "Спорт", "ТВ"), chips(home))
        val chipRow = home.findViewById<ViewGroup>(R.id.chips)
        // The food chip is chosen while the main tab is still loading; its headers must be food's
        // alone, with none from the main tab.
        chipRow.getChildAt(1).performClick()
        waitUntil("the food tab, chosen while the main one loaded") { headers(home) == listOf("Рецепты", "Каналы о еде") }
        chipRow.getChildAt(0).performClick()
        waitUntil("first blocks") { headers(home).size == 4 }
        assertEquals(listOf("Популярное", "Каналы", "Подборки", "Новое"), headers(home))
        assertEquals(live, blockRequests("live"))

        val popular = blockRequests("popular")
        pull(home)
        waitUntil("refreshed tab") { blockRequests("popular") > popular && headers(home).size == 4 }

        // Selecting the last row scrolls the list to its end, which must bring in the blocks not
        // loaded yet, such as "В эфире" and "Shorts".
        home.feedList.setSelection(home.adapter.count - 1)
        waitUntil("blocks loaded on scroll") { headers(home).containsAll(listOf("В эфире", "Shorts")) }

        val top = server.catalog.videoByTitle("Разбор матча: тактика и ошибки")
        tapTile<RowItem.CardRow>(home, 0)
        assertEquals(top.id, main.startedScreen(PlayerActivity::class.java).getStringExtra("video_id"))
        tapTile<RowItem.ChannelRow>(home, 0)
        assertEquals(1001, main.startedScreen(FeedActivity::class.java).getIntExtra("channel_id", 0))
        // The sixth tile of the channel row opens a FeedActivity by path rather than by channel
        // id.
        tapTile<RowItem.ChannelRow>(home, 5)
        assertEquals("/api/feeds/tv42/", main.startedScreen(FeedActivity::class.java).getStringExtra("path"))
        tapTile<RowItem.PromoCarouselRow>(home, 0)
        assertEquals("/api/feeds/collections/travel/", main.startedScreen(FeedActivity::class.java).getStringExtra("path"))
    }

    @Test
    fun showcaseFallsBackOnHttpErrorAndAFailedOneIsRetriedByPull() {
        // With both the main showcase and the one behind it failing, an error is shown. After
        // clearing, only the main one fails, so a pull must load the fallback tabs and hide the
        // status.
        server.fail("/pangolin/api/mobile/feeds/tab_new_main", 503, "Витрина недоступна")
        server.fail("/pangolin/api/mobile/feeds/tab_main_2023_ruts/", 500)
        val home = home(startMain())
        val status = home.findViewById<TextView>(R.id.feed_status)
        waitUntil("the error") { status.isShown && status.text.startsWith("Не удалось загрузить") }

        server.clearFailures()
        server.fail("/pangolin/api/mobile/feeds/tab_new_main", 503, "Витрина недоступна")
        pull(home)
        waitUntil("fallback tabs") { chips(home) == listOf("Главная", "Рекомендации") }
        waitUntil("fallback blocks") { headers(home) == listOf("Популярное", "Новое", "Каналы") }
        assertFalse(status.isShown)
    }

    @Test
    fun showcaseTabsAreSortedEmptyOnesDroppedAndMainOpensFirst() {
        fun tab(name: String, slug: String, order: Int, vararg blocks: String) =
            """{"name":"$name","slug":"$slug","order_number":$order,"resources":[${blocks.joinToString(",") {
                """{"name":"$it","url":"https://rutube.ru/api/feeds/blocks/$it/"}"""
            }}]}"""
        // Orders are Главная 3, Пустая 0 without blocks, Еда 1 with an unanswered "nowhere" block.
        // Chips are sorted with the empty tab dropped, yet the main tab is the one opened first.
        val showcase = """{"tabs":[${tab("Главная", "main", 3, "new")},${tab("Пустая", "empty", 0)},${tab("Еда", "food", 1, "nowhere", "category-food")}]}"""
        server.respond("/pangolin/api/mobile/feeds/tab_new_main", 200, showcase.toByteArray())
        val home = home(startMain())
        waitUntil("main tab") { headers(home) == listOf("new") }
        assertEquals(listOf("Еда", "Главная"), chips(home))

        home.findViewById<ViewGroup>(R.id.chips).getChildAt(0).performClick()
        // The block the server does not answer is skipped and the next block of the tab is shown.
        waitUntil("food tab past the missing block") { headers(home) == listOf("category-food") }
    }
}
