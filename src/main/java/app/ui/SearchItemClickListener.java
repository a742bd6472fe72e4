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

    public SearchItemClickListener(SearchActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        SearchActivity activity2 = this.activity;
        int i2 = SearchActivity.INITIAL_VALUE;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        FeedAdapter feedAdapter = activity2.adapter;
        if (feedAdapter != null) {
            Video videoAt = feedAdapter.getVideoAt(i);
            // A null video at that position makes the click do nothing.
            if (videoAt != null) {
                String str = videoAt.id;
                String str2 = videoAt.title;
                Intrinsics.checkNotNullParameter(activity2, "context");
                Intrinsics.checkNotNullParameter(str, "videoId");
                // Only the id is checked for null. The title goes into the "title" extra as it is.
                Intent putExtra = new Intent(activity2, PlayerActivity.class).putExtra("video_id", str).putExtra("title", str2);
                Intrinsics.checkNotNullExpressionValue(putExtra, "Intent(context, PlayerAc…Extra(EXTRA_TITLE, title)");
                activity2.startActivity(putExtra);
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("adapter");
        throw null;
    }
}
