/*
 * Builds an immutable card from one feed JSON object. The title is never null, the link is
 * site-relative and comes from the nested related object, and the picture is the first non-empty
 * value among four keys.
 */
package app.model;

import android.net.Uri;

import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;

public final class Card {
    public final String pictureUrl;
    public final String title;
    public final String url;

    public Card(JSONObject dict) {
        Intrinsics.checkNotNullParameter(dict, "dict");
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        String empty = "";
        String titleValue = jsonHelper.optString(dict, "title", empty);
        this.title = titleValue == null ? empty : titleValue;
        String relatedUrl = jsonHelper.optString(jsonHelper.optJSONObject(dict, "related"), "url", null);
        String relativeUrl = null;
        if (relatedUrl != null) {
            Uri uri = Uri.parse(relatedUrl);
            if (uri != null) {
                String query = uri.getQuery();
                CharSequence path = uri.getPath();
                if (path != null && path.length() != 0) {
                    // Drops the scheme, host and fragment, so a path of /a/b/ with the query x=1
                    // gives "/a/b/?x=1". An empty query adds no "?", and an empty path leaves url
                    // null.
                    relativeUrl = uri.getPath() + (query == null || query.length() == 0 ? empty : "?" + query);
                }
            }
        }
        this.url = relativeUrl;
        // picture_light comes first, then picture, picture_dark and catalog_picture. If none of
        // them yields a non-empty string, pictureUrl is null.
        String picture = jsonHelper.optNonEmptyString(dict, "picture_light");
        if (picture == null) {
            picture = jsonHelper.optNonEmptyString(dict, "picture");
            if (picture == null) {
                picture = jsonHelper.optNonEmptyString(dict, "picture_dark");
                if (picture == null) {
                    picture = jsonHelper.optNonEmptyString(dict, "catalog_picture");
                }
            }
        }
        this.pictureUrl = picture;
    }
}
