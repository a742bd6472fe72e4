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
        PlayerActivity this$0 = this.activity;
        // Without a token only a hint is shown. With a token, nothing happens while
        // channelFeedPath is still null.
        if (!AuthService.INSTANCE.hasToken()) {
            this$0.showStatus("Войдите в аккаунт, чтобы подписаться");
        } else {
            String channelFeedPath = this$0.channelFeedPath;
            if (channelFeedPath != null) {
                BuildersKt.launch(this$0.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new SubscribeJob(this$0, channelFeedPath).run(c));
            }
        }

    }
}
