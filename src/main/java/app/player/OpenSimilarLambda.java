/*
 * One-argument function that opens a Video in a new player screen, built by
 * PlayerActivity.createIntent from its id and title, and then finishes the current activity.
 */
package app.player;

import android.app.Activity;

import app.model.Video;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class OpenSimilarLambda extends Lambda implements Function1 {
    public final PlayerActivity activity;

    public OpenSimilarLambda(PlayerActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object o) {
        Video video = (Video) o;
        Activity activity = this.activity;
        activity.startActivity(PlayerActivity.createIntent(activity, video.id, video.title));
        // Finishing replaces this player rather than stacking another one above it.
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
