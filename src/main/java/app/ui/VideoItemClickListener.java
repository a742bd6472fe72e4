/*
 * Forwards a click on a video row of a FeedAdapter to the adapter's onVideoClick callback, passing
 * the Video bound at creation.
 */
package app.ui;

import android.view.View;

import app.model.Video;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VideoItemClickListener implements View.OnClickListener {
    public final FeedAdapter adapter;
    public final Video item;

    public VideoItemClickListener(FeedAdapter feedAdapter, Video video) {
        this.adapter = feedAdapter;
        this.item = video;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.adapter;
        Video video = this.item;
        Intrinsics.checkNotNullParameter(feedAdapter, "this$0");
        Intrinsics.checkNotNullParameter(video, "$item");
        // The callback is read at click time, so one assigned after the rows were built still
        // works; while it is null, clicks are ignored.
        Function1 onVideoClick = feedAdapter.onVideoClick;
        if (onVideoClick != null) {
            onVideoClick.invoke(video);
        }
    }
}
