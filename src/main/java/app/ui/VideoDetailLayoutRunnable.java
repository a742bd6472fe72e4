/*
 * Sets the adapter's thumbnail width to the feed list's width minus its left and right padding.
 * For example, a list 1080 pixels wide with 16 of padding on each side gives a width of 1048.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class VideoDetailLayoutRunnable implements Runnable {
    public final VideoDetailFragment owner;

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        owner.adapter.thumbWidth = owner.feedList.getWidth() - owner.feedList.getPaddingLeft() - owner.feedList.getPaddingRight();
    }

    public VideoDetailLayoutRunnable(VideoDetailFragment owner) {
        this.owner = owner;
    }
}
