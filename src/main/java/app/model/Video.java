/*
 * Parses one video JSON object into immutable display fields and formats them into Russian labels
 * for subscribers, views, duration and age rating. Each label method returns the empty string for
 * a zero or negative input, so callers can hide that label. compactCount and formatDecimal are the
 * shared number formatters behind the labels.
 */
package app.model;

import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;

public final class Video {
    public final String authorAvatarUrl;
    public final String authorName;
    public final int ageRating;
    public final String createdTs;
    public final int duration;
    public final int hits;
    public final String id;
    public final boolean isLivestream;
    public final String previewUrl;
    public final String title;

    public Video(JSONObject dict) {
        Intrinsics.checkNotNullParameter(dict, "dict");
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        String empty = "";
        String idValue = jsonHelper.optString(dict, "id", empty);
        this.id = idValue == null ? empty : idValue;
        String titleValue = jsonHelper.optString(dict, "title", "Без названия");
        this.title = titleValue == null ? empty : titleValue;
        JSONObject author = jsonHelper.optJSONObject(dict, "author");
        // The author's name wins. Otherwise feed_name is read, with a fixed placeholder as its
        // default.
        String authorName = author == null ? null : jsonHelper.optString(author, "name", null);
        if (authorName == null) {
            authorName = jsonHelper.optString(dict, "feed_name", "Неизвестный автор");
            if (authorName == null) {
                authorName = empty;
            }
        }
        this.authorName = authorName;
        JSONObject authorForAvatar = jsonHelper.optJSONObject(dict, "author");
        this.authorAvatarUrl = authorForAvatar == null ? null : jsonHelper.optString(authorForAvatar, "avatar_url", null);
        String thumbnail = jsonHelper.optString(dict, "thumbnail_url", null);
        this.previewUrl = thumbnail == null ? jsonHelper.optString(dict, "preview_url", null) : thumbnail;
        this.hits = jsonHelper.optInt(dict, "hits", 0);
        this.duration = jsonHelper.optInt(dict, "duration", 0);
        this.ageRating = jsonHelper.optInt(jsonHelper.optJSONObject(dict, "pg_rating"), "age", 0);
        // Either flag marks the video as live, and durationLabel then shows the live text instead
        // of a time.
        this.isLivestream = jsonHelper.optBoolean(dict, "is_livestream", false) || jsonHelper.optBoolean(dict, "is_on_air", false);
        String created = jsonHelper.optString(dict, "created_ts", empty);
        this.createdTs = created != null ? created : empty;
    }

    public static final String subscribersLabel(int count) {
        if (count <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Counts of 1000 and above use whole thousands or millions with the "many" form; for
        // example, 1500 gives "1 тыс подписчиков".
        if (count >= 1000) {
            builder.append(compactCount(count));
            builder.append(" подписчиков");
        } else {
            builder.append(count);
            builder.append(' ');
            String one = "подписчик";
            String few = "подписчика";
            String many = "подписчиков";
            String word = many;
            int mod100 = count % 100;
            // Russian plural forms; 11..14 always take the "many" form
            if (!(11 <= mod100 && mod100 < 15)) {
                int mod10 = count % 10;
                word = mod10 == 1 ? one : (mod10 == 2 || mod10 == 3 || mod10 == 4 ? few : many);
            }
            builder.append(word);
        }
        return builder.toString();
    }

    public final String formatDecimal(double value) {
        if (value < 10.0) {
            // Below ten, one decimal is kept and shown with a comma, so 1.5 becomes "1,5". From
            // ten up, the fraction is truncated, so 25.7 becomes "25". String.format here uses the
            // default locale.
            return String.format("%.1f", value).replace('.', ',');
        }
        return String.valueOf((int) value);
    }

    /**
     * Division truncates, so 1999 gives "1 тыс" and 2500000 gives "2 млн".
     */
    public static final String compactCount(int count) {
        if (count >= 1000000) {
            return (count / 1000000) + " млн";
        }
        if (count < 1000) {
            return String.valueOf(count);
        }
        return (count / 1000) + " тыс";
    }

    public final String ageLabel() {
        if (this.ageRating <= 0) {
            return "";
        }
        return this.ageRating + "+";
    }

    public final String durationLabel() {
        if (this.isLivestream) {
            return "В эфире";
        }
        int seconds = this.duration;
        if (seconds <= 0) {
            return "";
        }
        // For example, 3725 seconds gives "1:02:05" and 125 gives "2:05". Minutes are not
        // zero-padded when there is no hour part.
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    public final String viewsLabel() {
        int views = this.hits;
        if (views <= 0) {
            return "";
        }
        if (views < 1000) {
            return views + " просмотров";
        }
        if (views < 1000000) {
            // For example, 1500 views gives "1,5 тыс. просмотров" and 25000 gives "25 тыс.
            // просмотров".
            return formatDecimal(views / 1000.0) + " тыс. просмотров";
        }
        return formatDecimal(views / 1000000.0) + " млн просмотров";
    }
}
