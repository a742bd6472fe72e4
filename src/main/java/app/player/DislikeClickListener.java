/*
 * Click handler that passes every click, whatever the view, to the activity's toggleReaction with
 * the "dislike" kind.
 */
package app.player;

import android.view.View;

import ru.ralbenix.rutube.player.PlayerActivity;

public final class DislikeClickListener implements View.OnClickListener {
    public final PlayerActivity activity;

    public DislikeClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.toggleReaction("dislike");
    }
}
