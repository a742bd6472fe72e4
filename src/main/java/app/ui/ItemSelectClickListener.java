package app.ui;

import android.view.View;

import app.model.Video;

import kotlin.jvm.internal.Intrinsics;

/**
 * Opens the video captured for this item when the listener was built.
 */
public final class ItemSelectClickListener implements View.OnClickListener {
    public final Video item;
    public final SubscriptionsView view;

    public ItemSelectClickListener(SubscriptionsView view2, Video video) {
        this.view = view2;
        this.item = video;
    }

    @Override
    public final void onClick(View view2) {
        SubscriptionsView view3 = this.view;
        Video video = this.item;
        Intrinsics.checkNotNullParameter(view3, "this$0");
        Intrinsics.checkNotNullParameter(video, "$item");
        view3.openVideo(video);
    }
}
