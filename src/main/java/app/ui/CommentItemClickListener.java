/*
 * Forwards a click to the adapter's playlist callback, passing the playlist item captured at
 * construction.
 */
package app.ui;

import android.view.View;

import app.model.PlaylistItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CommentItemClickListener implements android.view.View.OnClickListener {
    public final FeedAdapter screen;
    public final PlaylistItem item;

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(screen, "this$0");
        // A null item makes this check throw before the callback is read.
        Intrinsics.checkNotNullParameter(item, "$item");
        Function1<? super PlaylistItem, Unit> onPlaylistClick = screen.onPlaylistClick;
        // With no playlist callback set, the click is ignored.
        if (onPlaylistClick != null) {
            onPlaylistClick.invoke(item);
        }
    }

    public CommentItemClickListener(FeedAdapter screen, PlaylistItem item) {
        this.screen = screen;
        this.item = item;
    }
}
