package app.ui;

import android.widget.ListView;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.FeedActivity;

/**
 * Copies the feed list's width into the adapter so thumbnails are sized to the list.
 */
public final class FeedWidthUpdater implements Runnable {
    public final FeedActivity activity;

    public FeedWidthUpdater(FeedActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void run() {
        FeedActivity activity2 = this.activity;
        int i = FeedActivity.DEFAULT_TAB_INDEX;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        // A null field means that property has not been set up yet. Both branches throw instead of
        // writing a width.
        FeedAdapter feedAdapter = activity2.adapter;
        if (feedAdapter != null) {
            ListView listView = activity2.list;
            if (listView != null) {
                // getWidth() is 0 until the list has been laid out.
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
