package app.player;

import android.view.View;

import ru.ralbenix.rutube.player.PlayerActivity;

/**
 * The index is fixed at construction, so each view reports its own position to selectTab.
 */
public final class IndexClickListener implements View.OnClickListener { public final int index; public final PlayerActivity activity; public IndexClickListener(PlayerActivity activity, int index) { this.activity = activity; this.index = index; } @Override public final void onClick(View view0) { this.activity.selectTab(this.index); } }
