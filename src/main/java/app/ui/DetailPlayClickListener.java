package app.ui;

import android.content.Context;
import android.view.View;

import app.model.Video;
import kotlin.jvm.internal.Intrinsics;
import ru.ralbenix.rutube.player.PlayerActivity;

/**
 * Starts the player for one video from the detail view.
 */
public final class DetailPlayClickListener implements android.view.View.OnClickListener {
    public final MineView view;
    public final Video item;

    @Override
    public final void onClick(View v) {
        MineView scrollView = this.view;
        Video item = this.item;
        Intrinsics.checkNotNullParameter(scrollView, "this$0");
        // The video must be non-null. Its id and title go to PlayerActivity.createIntent.
        Intrinsics.checkNotNullParameter(item, "$item");
        Context context = scrollView.getContext();
        Context playerContext = scrollView.getContext();
        Intrinsics.checkNotNullExpressionValue(playerContext, "context");
        context.startActivity(PlayerActivity.createIntent(playerContext, item.id, item.title));
    }

    public DetailPlayClickListener(MineView view, Video item) {
        this.view = view;
        this.item = item;
    }
}
