/*
 * Starts the player for the captured video when a view inside a MineView is clicked.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.model.Video;
import kotlin.jvm.internal.Intrinsics;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class DetailPlayClickListener implements android.view.View.OnClickListener {
    public final MineView view;
    public final Video item;

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        Context context = view.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        // PlayerActivity.createIntent builds the intent from only the video's id and title.
        context.startActivity(PlayerActivity.createIntent(context, item.id, item.title));
    }

    public DetailPlayClickListener(MineView view, Video item) {
        this.view = view;
        this.item = item;
    }
}
