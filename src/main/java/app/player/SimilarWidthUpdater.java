/*
 * Copies the similar list's current width into its adapter's thumbWidth; getWidth is zero before
 * layout, so only a run after layout gives a real width.
 */
package app.player;

import android.widget.ListView;

import app.ui.FeedAdapter;

import ru.ralbenix.rutube.player.PlayerActivity;

public final class SimilarWidthUpdater implements Runnable { public final PlayerActivity activity; public SimilarWidthUpdater(PlayerActivity activity) { this.activity = activity; } @Override public final void run() { FeedAdapter similarAdapter = this.activity.similarAdapter; ListView similar = this.activity.similar; similarAdapter.thumbWidth = similar.getWidth(); } }
