/*
 * Starts the player for a tapped search result, building an intent to PlayerActivity that carries
 * the video id and title as the extras "video_id" and "title".
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import kotlin.jvm.internal.Intrinsics;

import app.model.Video;

import ru.ralbenix.rutube.player.PlayerActivity;
import ru.ralbenix.rutube.ui.SearchActivity;

public final class SearchItemClickListener implements AdapterView.OnItemClickListener {
    public final SearchActivity activity;

    public SearchItemClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        FeedAdapter feedAdapter = activity.adapter;
        if (feedAdapter != null) {
            // The position is used directly as the adapter index, with no header count subtracted.
            // When getVideoAt returns null, the tap is ignored.
            Video videoAt = feedAdapter.getVideoAt(position);
            if (videoAt != null) {
                String videoId = videoAt.id;
                String title = videoAt.title;
                Intrinsics.checkNotNullParameter(activity, "context");
                Intrinsics.checkNotNullParameter(videoId, "videoId");
                // Only videoId is checked for null above; the title is passed through as it is,
                // null included.
                Intent intent = new Intent(activity, PlayerActivity.class).putExtra("video_id", videoId).putExtra("title", title);
                Intrinsics.checkNotNullExpressionValue(intent, "Intent(context, PlayerAc…Extra(EXTRA_TITLE, title)");
                activity.startActivity(intent);
                return;
            }
            return;
        }
        // Throws if the activity's adapter was never assigned before the first tap.
        Intrinsics.throwUninitializedPropertyAccessException("adapter");
        throw null;
    }
}
