/*
 * Click handler that calls the activity's startDownload on every click, whatever view was clicked.
 */
package app.player;

import android.view.View;

import ru.ralbenix.rutube.player.PlayerActivity;

public final class PlayerClickListener implements View.OnClickListener {
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.startDownload();
    }
}
