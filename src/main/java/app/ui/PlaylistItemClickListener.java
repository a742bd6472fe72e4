/*
 * Forwards a click on a channel row of a FeedAdapter to the adapter's onChannelClick callback,
 * passing the Channel bound at creation.
 */
package app.ui;

import android.view.View;

import app.model.Channel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PlaylistItemClickListener implements View.OnClickListener {
    public final FeedAdapter adapter;
    public final Channel item;

    public PlaylistItemClickListener(FeedAdapter feedAdapter, Channel channel) {
        this.adapter = feedAdapter;
        this.item = channel;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.adapter;
        Channel channel = this.item;
        Intrinsics.checkNotNullParameter(feedAdapter, "this$0");
        Intrinsics.checkNotNullParameter(channel, "$item");
        // The callback is read at click time, so one set or replaced after the rows were built
        // still receives the click; while it is null, clicks are ignored.
        Function1 onChannelClick = feedAdapter.onChannelClick;
        if (onChannelClick != null) {
            onChannelClick.invoke(channel);
        }
    }
}
