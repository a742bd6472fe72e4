/*
 * Selects the tab at the captured position in the owning VideoDetailFragment when its view is
 * clicked.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class VideoDetailPositionClickListener implements android.view.View.OnClickListener {
    public final VideoDetailFragment owner;
    public final int position;

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        owner.selectTab(position);
    }

    public VideoDetailPositionClickListener(VideoDetailFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }
}
