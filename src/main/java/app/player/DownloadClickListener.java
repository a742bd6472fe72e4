/*
 * Click handler that, with no saved token, only shows a sign-in message in the activity, and
 * otherwise starts a WatchLaterJob coroutine for the activity.
 */
package app.player;

import android.view.View;

import app.auth.AuthService;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class DownloadClickListener implements View.OnClickListener {
    public final PlayerActivity activity;

    public DownloadClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (!AuthService.INSTANCE.hasToken()) {
            activity.showStatus("Войдите в аккаунт, чтобы откладывать видео");
        } else {
            // The handler returns at once, and the job runs as a coroutine in activity.scope.
            BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new WatchLaterJob(activity).run(c));
        }

    }
}
