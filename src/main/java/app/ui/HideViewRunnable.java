/*
 * Hides the ShortsView's toast view by setting it to GONE, which removes it from layout rather
 * than only making it invisible.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class HideViewRunnable implements Runnable {
    public final ShortsView owner;

    public HideViewRunnable(ShortsView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        owner.toastView.setVisibility(View.GONE);
    }
}
