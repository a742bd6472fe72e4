/*
 * Wraps a channel entry that may nest its data under an object key, and derives the id, TV flag,
 * name, avatar and subscriber count from that payload. name, avatarUrl and subscribersCount stay
 * mutable so that fillDefaults and updateFromProfile can fill gaps later from other JSON. Both
 * methods replace a name or avatar only while it is still empty or null.
 */
package app.model;

import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelInfo {
    public String avatarUrl;
    public final int id;
    public final boolean isTv;
    public String name;
    public final JSONObject payload;
    public int subscribersCount;

    public ChannelInfo(JSONObject entry) {
        Intrinsics.checkNotNullParameter(entry, "entry");
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        JSONObject inner = jsonHelper.optJSONObject(entry, "object");
        // An entry without an object sub-object is used as the payload itself, so both the wrapped
        // shape and the flat shape are read.
        this.payload = inner == null ? entry : inner;
        Integer objectId = jsonHelper.optInt(entry, "object_id", 0);
        // An object_id of zero or less is discarded and the payload's own id is used instead. For
        // example, object_id 0 with payload id 7 gives id 7.
        if ((objectId.intValue() <= 0 ? 0 : 1) == 0) {
            objectId = null;
        }
        this.id = objectId != null ? objectId.intValue() : jsonHelper.optInt(this.payload, "id", 0);
        // True only when the entry's content_type object has model exactly equal to "tv". A
        // missing value compares null with "tv" and gives false.
        this.isTv = Intrinsics.areEqual(jsonHelper.optString(jsonHelper.optJSONObject(entry, "content_type"), "model", null), "tv");
        String nameValue = jsonHelper.optString(this.payload, "name", "");
        this.name = nameValue != null ? nameValue : "";
        String avatar = jsonHelper.optString(this.payload, "avatar_url", null);
        if (avatar == null) {
            avatar = jsonHelper.optString(this.payload, "user_channel_image", null);
            if (avatar == null) {
                avatar = jsonHelper.optString(this.payload, "picture", null);
            }
        }
        this.avatarUrl = avatar;
        this.subscribersCount = jsonHelper.optInt(this.payload, "subscribers_count", 0);
    }

    public final void fillDefaults(JSONObject defaults) {
        if (defaults != null) {
            CharSequence currentName = this.name;
            if ((currentName.length() == 0 ? 1 : 0) != 0) {
                String value = "";
                if (!defaults.isNull("name")) {
                    Object raw = defaults.opt("name");
                    if (raw instanceof String) {
                        value = (String) raw;
                    } else if (raw != null) {
                        // Non-string values, such as numbers, are stored as their text form.
                        value = raw.toString();
                    }
                }
                this.name = value != null ? value : "";
            }
            CharSequence currentAvatar = this.avatarUrl;
            boolean avatarMissing = false;
            if (currentAvatar == null || currentAvatar.length() == 0) {
                avatarMissing = true;
            }
            if (avatarMissing) {
                String avatar = null;
                if (!defaults.isNull("avatar_url")) {
                    Object raw = defaults.opt("avatar_url");
                    if (raw instanceof String) {
                        avatar = (String) raw;
                    } else if (raw != null) {
                        avatar = raw.toString();
                    }
                }
                // A missing or null avatar_url in defaults sets avatarUrl to null, so a previously
                // empty string becomes null.
                this.avatarUrl = avatar;
            }
        }
    }

    public final void updateFromProfile(JSONObject profile) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        String profileName = jsonHelper.optString(profile, "name", null);
        if (profileName != null && this.name.length() == 0) {
            this.name = profileName;
        }
        String profileAvatar = jsonHelper.optString(profile, "avatar_url", null);
        if (profileAvatar != null) {
            CharSequence currentAvatar = this.avatarUrl;
            if (currentAvatar == null || currentAvatar.length() == 0) {
                this.avatarUrl = profileAvatar;
            }
        }
        // Unlike the name and avatar, the count is overwritten whenever the profile gives a
        // positive number, even if a count is already set. Zero or a missing count keeps the old
        // value.
        int count = jsonHelper.optInt(profile, "subscribers_count", 0);
        if (count > 0) {
            this.subscribersCount = count;
        }
    }
}
