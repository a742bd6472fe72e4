/*
 * Fills a FeedActivity's channel screen from the user profile fetched for activity.channelId: the
 * header name and title, cover, avatar, subscriber count, subscription state and description. It
 * then rebuilds activity.tabs with fixed sections whose resources are API paths built from the
 * channel id, renders them and selects the first. Any exception is logged and shown as a status
 * message. The finally block clears the busy flag on both success and failure.
 */
package app.ui

import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import app.auth.ApiService
import app.auth.JsonHelper
import app.model.FeedResource
import app.model.FeedSection
import ru.ralbenix.rutube.R
import ru.ralbenix.rutube.ui.FeedActivity

suspend fun loadChannel(activity: FeedActivity) {
    try {
        val profile = ApiService.getUserProfile(activity, activity.channelId)
        val name = JsonHelper.optString(profile, "name", null)
        // A missing name leaves the header, title text and window title untouched rather than
        // blanking them.
        if (name != null) {
            activity.header.findViewById<TextView>(R.id.channel_name).text = name
            activity.titleText.text = name
            activity.title = name
        }
        val appearance = JsonHelper.optJSONObject(profile, "appearance")
        // Prefer the cover image, fall back to the generic channel image
        var coverImage = JsonHelper.optString(appearance, "cover_image", null)
        if (coverImage == null) {
            coverImage = JsonHelper.optString(appearance, "image", null)
        }
        // coverImage can still be null here when neither key is present, and it is passed on as
        // is.
        activity.loadCover(coverImage)
        // The avatar comes from avatar_url, falling back to the appearance object's avatar_image;
        // the size is 96 dp converted to pixels.
        ImageLoader.display(
            activity.header.findViewById<ImageView>(R.id.channel_avatar),
            JsonHelper.optString(profile, "avatar_url", null) ?: JsonHelper.optString(appearance, "avatar_image", null),
            activity.dpToPx(96)
        )
        // Defaults to 0 when the key is absent.
        val subs = JsonHelper.optInt(profile, "subscribers_count", 0)
        activity.setSubscribersCount(subs)
        activity.loadSubscription()
        // Stored as an empty string rather than null, so the isNotEmpty check below decides
        // whether the last tab is added.
        activity.description = JsonHelper.optString(profile, "description", null) ?: ""
        // Cleared first so a repeated load does not stack duplicate sections.
        activity.tabs.clear()
        // The first section groups three resources: the pinned video, the latest six videos
        // (limit=6) and the pinned playlists.
        activity.tabs.add(FeedSection.create(
            "\u0413\u043b\u0430\u0432\u043d\u0430\u044f",
            FeedResource.create("\u0417\u0430\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u043e", "/api/v1/channels/" + activity.channelId + "/pinned_video"),
            FeedResource.create("\u0412\u0438\u0434\u0435\u043e", "/api/video/person/" + activity.channelId + "/?limit=6"),
            FeedResource.create("\u041f\u043b\u0435\u0439\u043b\u0438\u0441\u0442\u044b", "/api/v1/channels/" + activity.channelId + "/pinned_playlists?limit=35&limit_video=0&page=1&order_by=created_ts_desc")
        ))
        activity.tabs.add(FeedSection.create(
            "\u0412\u0438\u0434\u0435\u043e",
            FeedResource.create("", "/api/video/person/" + activity.channelId + "/?origin_type_exclude=rshorts")
        ))
        // This tab and the previous one query the same person endpoint, one excluding and one
        // selecting the rshorts origin type.
        activity.tabs.add(FeedSection.create(
            "Shorts",
            FeedResource.create("", "/api/video/person/" + activity.channelId + "/?origin__type=rshorts")
        ))
        activity.tabs.add(FeedSection.create(
            "\u041f\u043b\u0435\u0439\u043b\u0438\u0441\u0442\u044b",
            FeedResource.create("", "/api/playlist/user/" + activity.channelId + "/?limit=20&allow_owner_empty=0")
        ))
        // The info tab only makes sense when the channel has a description
        if (activity.description.isNotEmpty()) {
            activity.tabs.add(FeedSection.create("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f"))
        }
        activity.renderTabs()
        // Index 0 always exists, since four sections are added unconditionally above.
        activity.selectTab(0)
    } catch (e: Exception) {
        Log.w("RuTube/Feed2", "\u041a\u0430\u043d\u0430\u043b \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u043b\u0441\u044f", e)
        // e.message can be null, and string concatenation then appends the text "null".
        val msg = activity.getString(R.string.loading_failed) + "\n" + e.message
        activity.setStatus(msg)
    } finally {
        activity.setBusy(false)
    }
}
