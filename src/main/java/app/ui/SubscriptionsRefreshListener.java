/*
 * Handles swipe-to-refresh on the subscriptions view: it clears the loaded flag and the channel
 * selection, hides the header and shorts rows, then calls load().
 */
package app.ui;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.jvm.internal.Intrinsics;

public final class SubscriptionsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final SubscriptionsView view;

    public SubscriptionsRefreshListener(SubscriptionsView view) {
        this.view = view;
    }

    @Override
    public final void onRefresh() {
        Intrinsics.checkNotNullParameter(view, "this$0");
        // loaded is reset before load() is called, so the reload runs on a view marked as not yet
        // loaded.
        view.loaded = false;
        view.currentChannel = null;
        view.headerRow.setVisibility(View.GONE);
        view.shortsSection.setVisibility(View.GONE);
        view.shortsRow.removeAllViews();
        view.load();
    }
}
