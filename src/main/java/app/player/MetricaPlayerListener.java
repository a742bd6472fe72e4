/*
 * Player notification listener that overrides no callback, so each keeps the interface default; it
 * only holds the activity.
 */
package app.player;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class MetricaPlayerListener implements PlayerNotificationManager.NotificationListener {
    public final PlayerActivity activity;

    public MetricaPlayerListener(PlayerActivity activity) {
        this.activity = activity;
    }

}
