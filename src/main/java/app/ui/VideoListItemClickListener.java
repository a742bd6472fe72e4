/*
 * Starts the player for the video at the clicked position in a VideoListActivity, passing its id
 * and title as intent extras.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.model.Video;
import kotlin.jvm.internal.Intrinsics;
import ru.ralbenix.rutube.player.PlayerActivity;
import ru.ralbenix.rutube.ui.VideoListActivity;

public final class VideoListItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final VideoListActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        FeedAdapter adapter = activity.adapter;
        // The activity's adapter must be assigned before any click arrives. Otherwise this throws
        // an uninitialized property exception.
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
        Video video = adapter.getVideoAt(position);
        // Positions for which the adapter returns no video start nothing.
        if (video != null) {
            String videoId = video.id;
            String title = video.title;
            // Builds the intent directly with the extra keys video_id and title, rather than
            // through PlayerActivity.createIntent.
            Intent intent = new Intent(activity, PlayerActivity.class).putExtra("video_id", videoId).putExtra("title", title);
            activity.startActivity(intent);
        }
    }

    public VideoListItemClickListener(VideoListActivity videoListActivity) {
        this.activity = videoListActivity;
    }
}
