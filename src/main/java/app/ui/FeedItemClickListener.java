/*
 * Opens the video behind a tapped row of the feed list, passing its id and title to
 * FeedActivity.openVideo.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import kotlin.jvm.internal.Intrinsics;

import app.model.Video;

import ru.ralbenix.rutube.ui.FeedActivity;

public final class FeedItemClickListener implements AdapterView.OnItemClickListener {
    public final FeedActivity activity;

    public FeedItemClickListener(FeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        FeedAdapter feedAdapter = activity.adapter;
        if (feedAdapter != null) {
            ListView listView = activity.list;
            if (listView != null) {
                // ListView positions include header rows but adapter indices do not, so headers
                // are subtracted first: with one header, position 3 maps to adapter index 2. When
                // getVideoAt returns null, the tap is ignored.
                Video videoAt = feedAdapter.getVideoAt(position - listView.getHeaderViewsCount());
                if (videoAt != null) {
                    activity.openVideo(videoAt.id, videoAt.title);
                    return;
                }
                return;
            }
            // The adapter and the list must both be set up before clicks arrive; otherwise an
            // uninitialized-property exception naming the missing one is thrown.
            Intrinsics.throwUninitializedPropertyAccessException("list");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("adapter");
        throw null;
    }
}
