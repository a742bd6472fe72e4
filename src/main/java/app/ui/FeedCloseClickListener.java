/*
 * Closes the feed screen on click by calling finish() on the activity that created the listener.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.FeedActivity;

public final class FeedCloseClickListener implements View.OnClickListener {
    public final FeedActivity activity;

    public FeedCloseClickListener(FeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }
}
