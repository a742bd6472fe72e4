package app.ui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pull-to-refresh reloads the currently selected tab by selecting it again.
 */
public final class VideoDetailRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final VideoDetailFragment owner;

    @Override
    public final void onRefresh() {
        VideoDetailFragment videoDetailScreen = this.owner;
        Intrinsics.checkNotNullParameter(videoDetailScreen, "this$0");
        int selectedTab = videoDetailScreen.selectedTab;
        // A negative index means no tab is selected, so a refresh does nothing.
        if (selectedTab >= 0) {
            videoDetailScreen.selectTab(selectedTab);
        }
    }

    public VideoDetailRefreshListener(VideoDetailFragment videoDetailScreen) {
        this.owner = videoDetailScreen;
    }
}
