/*
 * Loads a feed by URL into a FeedActivity. loadFeed normalises the URL, runs the request on the IO
 * dispatcher and turns each "tabs" entry that has resources into a FeedSection, sorted by
 * orderNumber. It then hands the body to applyChannelInfo. With tabs it renders them and selects
 * the first; without any it shows the body's "results" as a flat video list. Errors become a
 * status message, and the busy flag is cleared in every case.
 */
package app.ui

import android.util.Log
import android.view.View
import app.auth.ApiService
import app.model.FeedParser
import app.model.FeedSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.FeedActivity
import java.util.Comparator

object LoadFeedTask {

    /**
     * Orders sections by ascending orderNumber; it is applied only when more than one tab is
     * present.
     */
    class TabComparator : Comparator<FeedSection> {
        override fun compare(o1: FeedSection, o2: FeedSection): Int {
            return compareValues(o1.orderNumber, o2.orderNumber)
        }
    }

    suspend fun loadFeed(activity: FeedActivity, url: String) {
        try {
            // Relative paths point at the site; the API expects a client marker in the query
            val fullUrl = if (url.startsWith("http")) url else "https://rutube.ru$url"
            // Example: "/x?page=2" gains "&client=android" and "/x" gains "?client=android"; a URL
            // already containing "client=" is left as is.
            val finalUrl = if (fullUrl.contains("client=")) fullUrl else fullUrl + (if (fullUrl.contains("?")) "&" else "?") + "client=android"
            
            val body = withContext(Dispatchers.IO) {
                ApiService.executeRequest(activity, finalUrl)
            }

            // A null body or a missing array gives zero iterations, which leads to the no-tab
            // branch below.
            val tabsArr = body?.optJSONArray("tabs")
            activity.tabs.clear()
            for (i in 0 until (tabsArr?.length() ?: 0)) {
                val tabObj = tabsArr?.optJSONObject(i)
                if (tabObj != null) {
                    val sec = FeedSection(tabObj)
                    // Sections without resources are dropped, so they never become tabs.
                    if (sec.resources.isNotEmpty()) {
                        activity.tabs.add(sec)
                    }
                }
            }
            if (activity.tabs.size > 1) {
                activity.tabs.sortWith(TabComparator())
            }

            // Runs before rendering, and also when the body is null.
            activity.applyChannelInfo(body)

            if (activity.tabs.isNotEmpty()) {
                Log.d("RuTube/Feed2", "\u041f\u043e\u0434\u0431\u043e\u0440\u043a\u0430: \u0432\u043a\u043b\u0430\u0434\u043e\u043a " + activity.tabs.size)
                activity.renderTabs()
                activity.selectTab(0)
            } else {
                // No tabs: show the plain result list instead
                val adp = activity.adapter
                val videos = FeedParser.parseVideos(body?.optJSONArray("results"))
                adp.addVideos("", videos, false)
                activity.tabsScroll.visibility = View.GONE
                // Checked after the videos are added, so the message appears only when the list is
                // still empty.
                if (adp.count == 0) {
                    activity.setStatus(activity.getString(R.string.nothing_here))
                }
            }
        } catch (e: Exception) {
            Log.w("RuTube/Feed2", "\u041f\u043e\u0434\u0431\u043e\u0440\u043a\u0430 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u043b\u0430\u0441\u044c", e)
            val msg = activity.getString(R.string.loading_failed) + "\n" + e.message
            activity.setStatus(msg)
        } finally {
            activity.setBusy(false)
        }
    }
}
