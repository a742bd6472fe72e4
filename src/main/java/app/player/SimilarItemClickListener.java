/*
 * Item click handler for the similar-videos list. It looks up the Video at the clicked position in
 * the activity's adapter and reopens the player for it with id and title extras, finishing the
 * current screen.
 */
package app.player;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.model.Video;
import app.ui.FeedAdapter;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class SimilarItemClickListener implements AdapterView.OnItemClickListener {
    public final PlayerActivity activity;

    public SimilarItemClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        FeedAdapter adapter = activity.similarAdapter;
        Video video = adapter.getVideoAt(position);
        // A position with no video is ignored, and the screen stays as it is.
        if (video != null) {
            String videoId = video.id;
            String title = video.title;
            Intent intent = (new Intent(activity, PlayerActivity.class)).putExtra("video_id", videoId).putExtra("title", title);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
