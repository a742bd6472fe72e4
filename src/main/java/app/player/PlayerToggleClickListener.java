package app.player;

import android.view.View;

import ru.ralbenix.rutube.player.PlayerActivity;

/**
 * Delegates to PlayerActivity.toggleFullscreen; the clicked view is not used.
 */
public final class PlayerToggleClickListener implements View.OnClickListener { public final PlayerActivity activity; public PlayerToggleClickListener(PlayerActivity activity) { this.activity = activity; } @Override public final void onClick(View view0) { this.activity.toggleFullscreen(); } }
