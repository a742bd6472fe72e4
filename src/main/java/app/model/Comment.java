/*
 * Reads one comment JSON object into immutable fields. It takes the text, the author name and
 * avatar from the nested user object, the pinned flag, the like count and the creation timestamp.
 */
package app.model;

import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;

public final class Comment {
    public final String authorAvatarUrl;
    public final String authorName;
    public final String createdTs;
    public final boolean isPinned;
    public final int likesCount;
    public final String text;

    public Comment(JSONObject dict) {
        Intrinsics.checkNotNullParameter(dict, "dict");
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        String empty = "";
        String textValue = jsonHelper.optString(dict, "text", empty);
        this.text = textValue == null ? empty : textValue;
        // A fixed placeholder name is passed as the default when the user has no name. authorName
        // falls back to the empty string only if the helper still returns null.
        String userName = jsonHelper.optString(jsonHelper.optJSONObject(dict, "user"), "name", "Пользователь");
        this.authorName = userName != null ? userName : empty;
        this.authorAvatarUrl = jsonHelper.optString(jsonHelper.optJSONObject(dict, "user"), "avatar_url", null);
        this.isPinned = jsonHelper.optBoolean(dict, "is_pinned", false);
        this.likesCount = jsonHelper.optInt(dict, "likes_number", 0);
        this.createdTs = jsonHelper.optString(dict, "created_ts", null);
    }
}
