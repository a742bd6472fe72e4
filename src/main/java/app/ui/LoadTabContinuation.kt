/*
 * Loads a feed section's resource blocks one at a time and appends each to the activity, stopping
 * once the activity's selection generation no longer equals this tab's. Requests run on the IO
 * dispatcher, and a failed block is logged and skipped. The busy flag is cleared in finally
 * whatever happens.
 */
package app.ui

import android.util.Log
import app.auth.ApiService
import app.model.FeedSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.FeedActivity

class LoadTabContinuation(
        val tab: FeedSection,
        val tabId: Int,
        val activity: FeedActivity,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      var i = tab.getResources().iterator()
      while (i.hasNext()) {
        val item = i.next()
        // Another tab was selected meanwhile, this load is no longer wanted
        if (tabId != activity.selectionGeneration) {
          return
        }
        val json = try {
          var url = item.path
          if (!url.startsWith("http")) {
            url = "https://rutube.ru$url"
          }
          if (!url.contains("client=")) {
            val char = if (url.contains("?")) '&' else '?'
            url = "$url${char}client=android"
          }
          withContext(Dispatchers.IO) { ApiService.executeRequest(activity, url) }
        } catch (e: Exception) {
          Log.w("RuTube/Feed2", "Блок «" + item.name + "» не пришёл: " + e.message)
          continue
        }
        // The tab may have changed while the block was on its way
        if (tabId != activity.selectionGeneration) {
          return
        }
        activity.appendSection(item.name, json, item.inlineWidget)
      }

      // The empty message shows only if nothing was appended and this tab is still current.
      if (activity.adapter.count == 0 && tabId == activity.selectionGeneration) {
        activity.setStatus(activity.getString(R.string.nothing_here))
      }
    } finally {
      activity.setBusy(false)
    }
  }
}
