/*
 * Splits feed JSON arrays into typed lists of videos, channels and cards. Each method walks its
 * array by index, skips entries that are not objects, and returns a new list, which is empty for a
 * null array. parseVideos and parseCards share a test for link-only items that have no thumbnail
 * and no duration. parseVideos drops such items, while parseCards keeps only them.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;

public final class FeedParser {

    public static final List<Video> parseVideos(JSONArray array) {
        ArrayList<Video> videos = new ArrayList<>();
        int length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            JsonHelper jsonHelper = JsonHelper.INSTANCE;
            JSONObject item = jsonHelper.optJSONObjectAt(array, i);
            // Entries that wrap an object sub-object are left to parseChannels, and items whose
            // type is "ad" are dropped outright.
            if (item == null || jsonHelper.optJSONObject(item, "object") != null || Intrinsics.areEqual(jsonHelper.optString(item, "type", null), "ad")) {
                continue;
            }
            // The video data may sit under video or under data. video wins when both exist, and
            // without either the item itself is used.
            JSONObject nested = jsonHelper.optJSONObject(item, "video");
            if (nested == null) {
                nested = jsonHelper.optJSONObject(item, "data");
            }
            if (nested != null) {
                item = nested;
            }
            // Promo placeholders have no thumbnail and duration but point somewhere else
            boolean placeholder = false;
            // isNull is true for a missing key as well as for a JSON null, so both keys must be
            // absent or null before the link keys are checked.
            if (item.isNull("thumbnail_url") && item.isNull("duration")) {
                placeholder = jsonHelper.optString(item, "target", null) != null
                        || jsonHelper.optString(jsonHelper.optJSONObject(item, "button"), "button_url", null) != null
                        || jsonHelper.optString(item, "picture_light", null) != null
                        || jsonHelper.optString(item, "picture_dark", null) != null;
            }
            if (!placeholder) {
                CharSequence videoId = jsonHelper.optString(item, "id", null);
                // An item with an empty or missing id is also dropped, so no Video is built
                // without an id.
                if (videoId != null && videoId.length() != 0) {
                    videos.add(new Video(item));
                }
            }
        }
        return videos;
    }

    public static final List<Channel> parseChannels(JSONArray array) {
        Channel channel;
        ArrayList<Channel> channels = new ArrayList<>();
        int length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = array != null ? array.optJSONObject(i) : null;
            if (item == null) {
                channel = null;
            } else {
                JSONObject inner = item.optJSONObject("object");
                if (inner == null) {
                    channel = null;
                } else {
                    // Only the inner object is parsed. An entry without one is skipped rather than
                    // read as a flat channel.
                    channel = new Channel(inner);
                    boolean valid = false;
                    // A channel is kept only if it has a positive id and a non-empty name; for
                    // example, id 0 or name "" drops it.
                    if (channel.id > 0) {
                        if (channel.name.length() > 0) {
                            valid = true;
                        }
                    }
                    if (!valid) {
                        channel = null;
                    }
                }
            }
            if (channel != null) {
                channels.add(channel);
            }
        }
        return channels;
    }

    public static final List<Card> parseCards(JSONArray array) {
        ArrayList<Card> cards = new ArrayList<>();
        int length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = array != null ? array.optJSONObject(i) : null;
            if (item == null || item.optJSONObject("object") != null) {
                continue;
            }
            // Cards have no thumbnail and duration but point somewhere else
            boolean isCard = false;
            // Applies the same test as parseVideos, but to the raw item: there is no video/data
            // unwrapping and no ad filter here.
            if (item.isNull("thumbnail_url") && item.isNull("duration")) {
                JsonHelper jsonHelper = JsonHelper.INSTANCE;
                isCard = jsonHelper.optString(item, "target", null) != null
                        || jsonHelper.optString(jsonHelper.optJSONObject(item, "button"), "button_url", null) != null
                        || jsonHelper.optString(item, "picture_light", null) != null
                        || jsonHelper.optString(item, "picture_dark", null) != null;
            }
            if (isCard) {
                cards.add(new Card(item));
            }
        }
        return cards;
    }
}
