/*
 * Checks search from the header: the query reaches the server exactly as typed, results match
 * regardless of case, a blank query keeps the current results, a tap starts the player with that
 * video's id, and a query with no matches shows the empty message and an empty list.
 */
package ru.ralbenix.rutube

import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.ralbenix.rutube.player.PlayerActivity
import ru.ralbenix.rutube.ui.SearchActivity

class SearchTest : AppTest() {
    @Test
    fun queryListsMatchingVideosAndATapOpensThePlayer() {
        val main = startMain()
        main.findViewById<android.view.View>(R.id.header_search).performClick()
        val search = follow(main, SearchActivity::class.java)
        // Submitting goes through the editor action, the same path as the keyboard's search key.
        fun submit(query: String) {
            search.inputField.setText(query)
            search.inputField.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }

        submit("тайны  ОКЕАНА")
        val expected = listOf("Тайны океана. Выпуск 1", "Тайны океана. Выпуск 2")
        waitUntil("the results") { search.adapter.videoTitles == expected }
        // The query parameter keeps the original case and the double space.
        assertEquals("тайны  ОКЕАНА", server.requests.last { it.path == "/api/search/video/" }.param("query"))

        submit("   ")
        // Blank input is ignored, so the previous results stay, checked at once without waiting.
        assertEquals(expected, search.adapter.videoTitles)

        tapText(search.resultList, "Тайны океана. Выпуск 2")
        val player = shadowOf(search).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(server.catalog.videoByTitle("Тайны океана. Выпуск 2").id, player.getStringExtra("video_id"))

        submit("нет такого ролика")
        waitForText({ search.resultList.rootView }, search.getString(R.string.nothing_here))
        // A failed match leaves no titles from the previous search behind.
        assertEquals(emptyList<String>(), search.adapter.videoTitles)
    }
}
