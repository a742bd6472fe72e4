/*
 * Copies the feed list's current width into the adapter's thumbWidth so thumbnails can be sized to
 * the list.
 */
package app.ui;

import android.widget.ListView;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.FeedActivity;

public final class FeedWidthUpdater implements Runnable {
    public final FeedActivity activity;

    public FeedWidthUpdater(FeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        FeedAdapter feedAdapter = activity.adapter;
        if (feedAdapter != null) {
            ListView listView = activity.list;
            if (listView != null) {
                // getWidth() returns 0 until the list has been laid out, so running this before
                // layout stores a width of 0.
                feedAdapter.thumbWidth = listView.getWidth();
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("list");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("adapter");
        throw null;
    }
}
