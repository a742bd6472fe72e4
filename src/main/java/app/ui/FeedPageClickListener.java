package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.FeedActivity;

/**
 * The tab position is fixed at construction, so each tab needs its own listener.
 */
public final class FeedPageClickListener implements View.OnClickListener {
    public final FeedActivity activity;
    public final int position;

    public FeedPageClickListener(FeedActivity activity2, int i) {
        this.activity = activity2;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        FeedActivity activity2 = this.activity;
        int i = this.position;
        int i2 = FeedActivity.DEFAULT_TAB_INDEX;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        activity2.selectTab(i);
    }
}
