/*
 * Switches the feed screen to a fixed tab. Each instance keeps the tab index it was created for
 * and passes it to selectTab on click.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.FeedActivity;

public final class FeedPageClickListener implements View.OnClickListener {
    public final FeedActivity activity;
    public final int position;

    public FeedPageClickListener(FeedActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.selectTab(position);
    }
}
