package app.player;

import android.view.View;

import ru.ralbenix.rutube.player.PlayerActivity;

/**
 * Calls PlayerActivity.toggleReaction with "like"; the clicked view is unused.
 */
public final class LikeClickListener implements View.OnClickListener { public final PlayerActivity activity; public LikeClickListener(PlayerActivity activity) { this.activity = activity; } @Override public final void onClick(View view0) { this.activity.toggleReaction("like"); } }
