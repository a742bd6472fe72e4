package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * The tab index is fixed when the listener is created. Each tab view needs its own instance.
 */
public final class VideoDetailPositionClickListener implements android.view.View.OnClickListener {
    public final VideoDetailFragment owner;
    public final int position;

    @Override
    public final void onClick(View view) {
        VideoDetailFragment videoDetailScreen = this.owner;
        int i = this.position;
        Intrinsics.checkNotNullParameter(videoDetailScreen, "this$0");
        videoDetailScreen.selectTab(i);
    }

    public VideoDetailPositionClickListener(VideoDetailFragment videoDetailScreen, int position) {
        this.owner = videoDetailScreen;
        this.position = position;
    }
}
