/*
 * Opens the video at the clicked list position through the owning VideoDetailFragment.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.model.Video;
import kotlin.jvm.internal.Intrinsics;

public final class VideoDetailItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final VideoDetailFragment owner;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Video video = owner.adapter.getVideoAt(position);
        // Positions for which the adapter returns no video are ignored.
        if (video != null) {
            owner.openVideo(video);
        }
    }

    public VideoDetailItemClickListener(VideoDetailFragment owner) {
        this.owner = owner;
    }
}
