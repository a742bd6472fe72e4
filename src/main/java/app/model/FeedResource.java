/*
 * Turns a feed resource JSON object into a name, an inline-widget flag and a site-relative path.
 * create builds the same kind of object from a name and a path by forming a full URL and parsing
 * it back. The constructor always leaves path non-null, using the empty string when there is no
 * usable URL.
 */
package app.model;

import android.net.Uri;

import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;

public final class FeedResource {
    public final boolean inlineWidget;
    public final String name;
    public final String path;

    public FeedResource(JSONObject dict) {
        String resolvedPath;
        Intrinsics.checkNotNullParameter(dict, "dict");
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        String empty = "";
        String nameValue = jsonHelper.optString(dict, "name", empty);
        this.name = nameValue == null ? empty : nameValue;
        // The resource is inline only when inline_widget is true and the extra_params style is not
        // "feed". A missing style counts as not "feed".
        this.inlineWidget = jsonHelper.optBoolean(dict, "inline_widget", false) && !Intrinsics.areEqual(jsonHelper.optString(jsonHelper.optJSONObject(dict, "extra_params"), "style", null), "feed");
        String url = jsonHelper.optString(dict, "url", null);
        if (url == null) {
            resolvedPath = null;
        } else {
            Uri uri = Uri.parse(url);
            String query = uri.getQuery();
            CharSequence uriPath = uri.getPath();
            if (uriPath == null || uriPath.length() == 0) {
                resolvedPath = empty;
            } else {
                // The scheme and host are dropped, so a URL with path /feeds/x/ and query p=1
                // yields "/feeds/x/?p=1".
                resolvedPath = uri.getPath() + (query == null || query.length() == 0 ? empty : "?" + query);
            }
        }
        this.path = resolvedPath == null ? empty : resolvedPath;
    }

    public static final FeedResource create(String name, String path) {
        try {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(path, "path");
            // path should start with "/" so that it joins the fixed origin into a valid URL whose
            // path parses back out unchanged.
            JSONObject json = new JSONObject().put("name", name).put("url", "https://rutube.ru" + path);
            Intrinsics.checkNotNullExpressionValue(json, "JSONObject().put(\"name\",\u2026\"https://rutube.ru$path\")");
            return new FeedResource(json);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
