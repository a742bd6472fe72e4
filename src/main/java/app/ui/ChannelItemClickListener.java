/*
 * Forwards a click on a feed item to the adapter's video callback. The video passed is the one
 * captured when the listener was built.
 */
package app.ui;

import android.view.View;

import app.model.Video;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelItemClickListener implements android.view.View.OnClickListener {
    public final FeedAdapter screen;
    public final Video item;

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(screen, "this$0");
        Function1<? super Video, Unit> onVideoClick = screen.onVideoClick;
        // The callback is read at click time, so one set after binding still fires. With no
        // callback set, the click does nothing.
        if (onVideoClick != null) {
            onVideoClick.invoke(item);
        }
    }

    public ChannelItemClickListener(FeedAdapter screen, Video item) {
        this.screen = screen;
        this.item = item;
    }
}
