/*
 * Fetches notifications on the IO dispatcher, turns each result into a title and subtitle pair,
 * and shows the pairs in the activity's list through a two-line ArrayAdapter. An empty result and
 * any exception both go to activity.showStatus. The busy indicator is hidden through finally
 * whatever happens.
 */
package app.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.auth.ApiService
import app.auth.JsonHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.NotificationsActivity

object NotificationsLoader {

    suspend fun load(activity: NotificationsActivity) {
        try {
            var url = "/api/v2/notifications/"
            if (!url.startsWith("http")) url = "https://rutube.ru$url"
            if (!url.contains("client=")) url += (if (url.contains("?")) "&" else "?") + "client=android"
            val json = withContext(Dispatchers.IO) { ApiService.fetchUrl(activity, url) }
            // A null response or a missing "results" key gives an empty array, which ends in the
            // "nothing here" status rather than an error.
            val arr = json?.optJSONArray("results") ?: JSONArray()
            val items = ArrayList<Pair<String, String>>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val n = JsonHelper.optJSONObjectAt(arr, i) ?: continue
                val data = JsonHelper.optJSONObject(n, "target_data")
                // Title: video name, else title, else plain text; entries without any are skipped
                val msg = JsonHelper.optString(data, "video_name", null)
                    ?: JsonHelper.optString(data, "title", null)
                    ?: JsonHelper.optString(data, "text", null)
                    ?: continue
                // The subtitle is the target's name, else the notification's created_ts, else an
                // empty string.
                items.add(msg to (JsonHelper.optString(data, "name", null) ?: JsonHelper.optString(n, "created_ts", null) ?: ""))
            }
            if (items.isEmpty()) activity.showStatus(activity.getString(R.string.nothing_here))
            else activity.list.adapter = object : ArrayAdapter<Pair<String, String>>(
                activity, android.R.layout.simple_list_item_2, android.R.id.text1, items
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // super.getView inflates or reuses the row and fills text1 from the pair's
                    // toString. Both lines are then overwritten with the pair's parts and
                    // recoloured.
                    val view = super.getView(position, convertView, parent)
                    val title = view.findViewById<TextView>(android.R.id.text1)
                    title.text = items[position].first
                    title.setTextColor(title.resources.getColor(R.color.ink))
                    val subtitle = view.findViewById<TextView>(android.R.id.text2)
                    subtitle.text = items[position].second
                    subtitle.setTextColor(subtitle.resources.getColor(R.color.muted_ink))
                    return view
                }
            }
        } catch (e: Exception) {
            Log.w("RuTube/Notify", "Уведомления не пришли", e)
            // The exception message follows the failure text on a new line.
            activity.showStatus(activity.getString(R.string.loading_failed) + "\n" + e.message)
        } finally {
            activity.busyIndicator.visibility = View.GONE
        }
    }
}
