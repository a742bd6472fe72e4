/*
 * Helpers shared by the UI tests for acting like a user and reading feed adapters: tapping a shown
 * text, firing a pull to refresh, and listing titles or headers from FeedAdapter rows.
 */
package ru.ralbenix.rutube

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.FeedAdapter
import app.ui.FeedAdapter.RowItem

/** Taps the first shown [text] under [root] the way a finger does: its nearest clickable holder. */
fun tapText(root: View, text: String) {
    // Depth-first in child order; a hidden view hides its whole subtree, and the text must match
    // in full.
    fun find(v: View): View? = when {
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var v = find(root) ?: throw AssertionError("\"$text\" is not shown")
    // Climbs to the nearest ancestor with a click listener, failing if the root is passed.
    while (!v.hasOnClickListeners()) v = v.parent as? View ?: throw AssertionError("\"$text\" is not clickable")
    v.performClick()
}

/** Starts what a pull on the first SwipeRefreshLayout under [root] starts. */
fun pull(root: View) {
    fun find(v: View): SwipeRefreshLayout? = v as? SwipeRefreshLayout
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    val layout = find(root) ?: throw AssertionError("no SwipeRefreshLayout")
    // The listener is read from the private mListener field by reflection, so onRefresh runs at
    // once with no touch gesture or spinner; if the field is missing getDeclaredField throws.
    val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Titles of the videos the adapter lists, in order. */
val FeedAdapter.videoTitles: List<String>
    get() = rows.flatMap {
        // Video, card and carousel rows contribute their items in order; every other row kind adds
        // nothing.
        when (it) {
            is RowItem.VideoRow -> it.items
            is RowItem.CardRow -> it.items
            is RowItem.CarouselRow -> it.items
            else -> emptyList()
        }
    }.map { it.title }

val FeedAdapter.headerTitles: List<String> get() = rows.filterIsInstance<RowItem.HeaderRow>().map { it.title }
