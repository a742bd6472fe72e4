package app.player;

import android.view.View;

import app.auth.AuthService;
import e.b.a.a.m2.g0;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class DownloadClickListener implements View.OnClickListener {
    public final PlayerActivity activity;

    public DownloadClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity this$0 = this.activity;
        // Without a token only a hint is shown, and WatchLaterJob is created only for signed-in
        // users.
        if (!AuthService.INSTANCE.hasToken()) {
            this$0.showStatus("Войдите в аккаунт, чтобы откладывать видео");
        } else {
            g0.g0(this$0.scope, null, null, new WatchLaterJob(this$0, null), 3, null);
        }

    }
}
