package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import kotlin.jvm.internal.Intrinsics;

import app.model.Video;

import ru.ralbenix.rutube.ui.FeedActivity;

public final class FeedItemClickListener implements AdapterView.OnItemClickListener {
    public final FeedActivity activity;

    public FeedItemClickListener(FeedActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        FeedActivity activity2 = this.activity;
        int i2 = FeedActivity.DEFAULT_TAB_INDEX;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        FeedAdapter feedAdapter = activity2.adapter;
        if (feedAdapter != null) {
            ListView listView = activity2.list;
            if (listView != null) {
                // Positions include header views, so the header count is subtracted. With two
                // headers, row 5 is video index 3.
                Video videoAt = feedAdapter.getVideoAt(i - listView.getHeaderViewsCount());
                // A null video at that index makes the click do nothing.
                if (videoAt != null) {
                    activity2.openVideo(videoAt.id, videoAt.title);
                    return;
                }
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("list");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("adapter");
        throw null;
    }
}
