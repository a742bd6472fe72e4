/*
 * On a swipe to refresh, selects the VideoDetailFragment's current tab again.
 */
package app.ui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.jvm.internal.Intrinsics;

public final class VideoDetailRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final VideoDetailFragment owner;

    @Override
    public final void onRefresh() {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        int selectedTab = owner.selectedTab;
        // When selectedTab is negative, the refresh selects nothing.
        if (selectedTab >= 0) {
            owner.selectTab(selectedTab);
        }
    }

    public VideoDetailRefreshListener(VideoDetailFragment owner) {
        this.owner = owner;
    }
}
