package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class HideViewRunnable implements Runnable {
    public final ShortsView owner;

    public HideViewRunnable(ShortsView view) {
        this.owner = view;
    }

    @Override
    public final void run() {
        ShortsView view = this.owner;
        int i = ShortsView.START_INDEX;
        Intrinsics.checkNotNullParameter(view, "this$0");
        // GONE, so the hidden toast takes no layout space.
        view.toastView.setVisibility(8);
    }
}
