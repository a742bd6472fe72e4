/*
 * Binds one video to a click: each instance keeps the Video it was created with and hands it to
 * SubscriptionsView.openVideo, so no position lookup is needed.
 */
package app.ui;

import android.view.View;

import app.model.Video;

import kotlin.jvm.internal.Intrinsics;

public final class ItemSelectClickListener implements View.OnClickListener {
    public final Video item;
    public final SubscriptionsView view;

    public ItemSelectClickListener(SubscriptionsView view, Video item) {
        this.view = view;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        view.openVideo(item);
    }
}
