/*
 * Reads one channel JSON object into immutable fields. The poster is the first non-empty value
 * among four keys, and the subscription or absolute URL decides whether the channel counts as TV.
 * Only a TV channel with a positive id gets a feed path; every other channel keeps tvFeedPath
 * null.
 */
package app.model;

import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Channel {
    public final int id;
    public final boolean isTv;
    public final String name;
    public final String posterUrl;
    public final String tvFeedPath;
    public final int videoCount;

    public Channel(JSONObject dict) {
        boolean tv;
        String feedPath;
        Intrinsics.checkNotNullParameter(dict, "dict");
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        String empty = "";
        this.id = jsonHelper.optInt(dict, "id", 0);
        String nameValue = jsonHelper.optString(dict, "name", empty);
        this.name = nameValue == null ? empty : nameValue;
        this.videoCount = jsonHelper.optInt(dict, "video_count", 0);
        String poster = jsonHelper.optNonEmptyString(dict, "poster_url");
        if (poster == null) {
            poster = jsonHelper.optNonEmptyString(dict, "picture");
            if (poster == null) {
                poster = jsonHelper.optNonEmptyString(dict, "user_channel_image");
                if (poster == null) {
                    poster = jsonHelper.optNonEmptyString(dict, "avatar_url");
                }
            }
        }
        this.posterUrl = poster;
        // subscription_url takes precedence over absolute_url. With neither present, the empty
        // string makes the TV test below false.
        String channelUrl = jsonHelper.optString(dict, "subscription_url", null);
        if (channelUrl == null) {
            channelUrl = jsonHelper.optString(dict, "absolute_url", null);
            if (channelUrl == null) {
                channelUrl = empty;
            }
        }
        // The false argument makes the match case-sensitive, so either marker must appear exactly
        // as written somewhere in the URL.
        if (StringsKt.contains(channelUrl, "/card/tv/", false) || StringsKt.contains(channelUrl, "/metainfo/tv/", false)) {
            tv = true;
        } else {
            tv = false;
        }
        this.isTv = tv;
        if (tv && this.id > 0) {
            // For example, id 42 yields "/api/feeds/tv42/".
            feedPath = "/api/feeds/tv" + this.id + "/";
        } else {
            feedPath = null;
        }
        this.tvFeedPath = feedPath;
    }
}
