/*
 * Models a named feed section whose resources come from one of two sources. Parsing JSON fills
 * validResources with the resources whose path is non-empty. create instead attaches caller-given
 * resources to the private list. getResources returns the private list when it has entries and
 * otherwise falls back to the parsed ones.
 */
package app.model;

import kotlin.collections.ArraysKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth.JsonHelper;

import kotlin.jvm.internal.Intrinsics;

public final class FeedSection {
    /**
     * Only create fills this list; the constructor leaves it empty.
     */
    private final ArrayList<FeedResource> resources;
    public final List<FeedResource> validResources;
    public final int orderNumber;
    public final String slug;
    public final String title;

    public FeedSection(JSONObject dict) {
        Intrinsics.checkNotNullParameter(dict, "dict");
        this.resources = new ArrayList<>();
        JsonHelper jsonHelper = JsonHelper.INSTANCE;
        String empty = "";
        String nameValue = jsonHelper.optString(dict, "name", empty);
        this.title = nameValue == null ? empty : nameValue;
        String slugValue = jsonHelper.optString(dict, "slug", empty);
        this.slug = slugValue != null ? slugValue : empty;
        this.orderNumber = jsonHelper.optInt(dict, "order_number", 0);
        JSONArray resourceArray = jsonHelper.optJSONArray(dict, "resources");
        List<FeedResource> parsed = new ArrayList<>();
        int length = resourceArray == null ? 0 : resourceArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = resourceArray != null ? resourceArray.optJSONObject(i) : null;
            if (item != null) {
                FeedResource feedResource = new FeedResource(item);
                // Resources with an empty path, such as those without a url, are dropped here.
                if (!(feedResource.path.length() > 0)) {
                    feedResource = null;
                }
                if (feedResource != null) {
                    parsed.add(feedResource);
                }
            }
        }
        this.validResources = parsed;
    }

    public static final FeedSection create(String name, FeedResource... resources) {
        try {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(resources, "resources");
            JSONObject json = new JSONObject().put("name", name);
            Intrinsics.checkNotNullExpressionValue(json, "JSONObject().put(\"name\", name)");
            // The JSON holds only a name, so the section parses no resources from it.
            FeedSection feedSection = new FeedSection(json);
            ArrayList<FeedResource> explicitResources = feedSection.resources;
            Intrinsics.checkNotNullParameter(explicitResources, "<this>");
            Intrinsics.checkNotNullParameter(resources, "elements");
            // Caller resources are added as given, without the non-empty path check that parsing
            // applies.
            explicitResources.addAll(ArraysKt.asList(resources));
            return feedSection;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final List<FeedResource> getResources() {
        // If create was called with zero resources, the private list is empty and the parsed list
        // is returned instead.
        return !this.resources.isEmpty() ? this.resources : this.validResources;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
