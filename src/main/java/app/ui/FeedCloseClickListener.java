package app.ui;

import android.app.Activity;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.FeedActivity;

public final class FeedCloseClickListener implements View.OnClickListener {
    public final FeedActivity activity;

    public FeedCloseClickListener(FeedActivity activity2) {
        this.activity = activity2;
    }

    /**
     * Closes the feed screen.
     */
    @Override
    public final void onClick(View view) {
        Activity activity2 = this.activity;
        int i = FeedActivity.DEFAULT_TAB_INDEX;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        activity2.finish();
    }
}
