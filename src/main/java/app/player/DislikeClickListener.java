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
        PlayerActivity this$0 = this.activity;
        // The "dislike" string here must match the kind that countDelta compares against in
        // PendingReactions.
        this$0.toggleReaction("dislike");
    }
}
