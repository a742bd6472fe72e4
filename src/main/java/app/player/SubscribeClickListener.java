/*
 * Click handler for subscribing. With no saved token it shows a sign-in message; otherwise it runs
 * a SubscribeJob for the activity's channelFeedPath.
 */
package app.player;

import android.view.View;

import app.auth.AuthService;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class SubscribeClickListener implements View.OnClickListener {
    public final PlayerActivity activity;

    public SubscribeClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (!AuthService.INSTANCE.hasToken()) {
            activity.showStatus("Войдите в аккаунт, чтобы подписаться");
        } else {
            String channelFeedPath = activity.channelFeedPath;
            // The path is read into a local first, so the coroutine uses the value from click
            // time. While the path is null the click does nothing.
            if (channelFeedPath != null) {
                BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new SubscribeJob(activity, channelFeedPath).run(c));
            }
        }

    }
}
