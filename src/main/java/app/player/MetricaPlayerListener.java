package app.player;

import e.b.a.a.m2.j0;
import ru.ralbenix.rutube.player.PlayerActivity;

/**
 * This class declares no methods, so every interface method keeps its default.
 */
public final class MetricaPlayerListener implements j0.d_2 {
    public final PlayerActivity activity;

    public MetricaPlayerListener(PlayerActivity activity) {
        this.activity = activity;
    }

}
