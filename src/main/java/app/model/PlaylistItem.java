/*
 * Reads one playlist JSON object into immutable fields. The thumbnail comes from thumbnail_url or,
 * failing that, picture, and the author name comes from the nested author object.
 */
package app.model;

import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;

public final class PlaylistItem {
    public final String authorName;
    public final int id;
    public final String thumbnailUrl;
    public final String title;
    public final int videoCount;

    public PlaylistItem(JSONObject dict) {
        Integer count;
        Intrinsics.checkNotNullParameter(dict, "dict");
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        boolean positive = false;
        this.id = jsonHelper.optInt(dict, "id", 0);
        // A fixed placeholder title is passed as the default when the title is missing.
        String titleValue = jsonHelper.optString(dict, "title", "Плейлист");
        this.title = titleValue != null ? titleValue : "";
        String thumbnail = jsonHelper.optString(dict, "thumbnail_url", null);
        this.thumbnailUrl = thumbnail == null ? jsonHelper.optString(dict, "picture", null) : thumbnail;
        Integer videosCount = jsonHelper.optInt(dict, "videos_count", 0);
        // videos_count is used only when it is positive; otherwise video_count is read. For
        // example, videos_count 0 with video_count 5 gives 5.
        if (videosCount.intValue() > 0) {
            positive = true;
        }
        if (!positive) {
            count = null;
        } else {
            count = videosCount;
        }
        this.videoCount = count != null ? count.intValue() : jsonHelper.optInt(dict, "video_count", 0);
        // A missing author object or name leaves authorName empty, never null.
        String author = jsonHelper.optString(jsonHelper.optJSONObject(dict, "author"), "name", "");
        this.authorName = author == null ? "" : author;
    }
}
