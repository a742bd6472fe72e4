/*
 * Calls the adapter's video callback with the video captured at construction when the view is
 * clicked.
 */
package app.ui;

import android.view.View;

import app.model.Video;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ItemClickListener implements android.view.View.OnClickListener {
    public final FeedAdapter screen;
    public final Video item;

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(screen, "this$0");
        Function1<? super Video, Unit> onVideoClick = screen.onVideoClick;
        // The callback is looked up on each click and skipped when unset. The item itself is not
        // null-checked before being passed.
        if (onVideoClick != null) {
            onVideoClick.invoke(item);
        }
    }

    public ItemClickListener(FeedAdapter screen, Video item) {
        this.screen = screen;
        this.item = item;
    }
}
