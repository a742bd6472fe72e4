package app.ui;

import kotlin.jvm.internal.Intrinsics;

/**
 * Gives the adapter the list's inner width.
 */
public final class VideoDetailLayoutRunnable implements Runnable {
    public final VideoDetailFragment owner;

    @Override
    public final void run() {
        VideoDetailFragment videoDetailScreen = this.owner;
        Intrinsics.checkNotNullParameter(videoDetailScreen, "this$0");
        // For example, width 1080 minus 16 and 16 of padding gives 1048. getWidth is 0 before
        // layout.
        videoDetailScreen.adapter.thumbWidth = videoDetailScreen.feedList.getWidth() - videoDetailScreen.feedList.getPaddingLeft() - videoDetailScreen.feedList.getPaddingRight();
    }

    public VideoDetailLayoutRunnable(VideoDetailFragment videoDetailScreen) {
        this.owner = videoDetailScreen;
    }
}
