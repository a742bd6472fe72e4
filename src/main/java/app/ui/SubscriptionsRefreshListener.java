package app.ui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.jvm.internal.Intrinsics;

public final class SubscriptionsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final SubscriptionsView view;

    public SubscriptionsRefreshListener(SubscriptionsView view2) {
        this.view = view2;
    }

    /**
     * Resets the loaded flag and the selected channel, and clears the channel header and shorts,
     * before load() starts a fresh load.
     */
    @Override
    public final void onRefresh() {
        SubscriptionsView view2 = this.view;
        Intrinsics.checkNotNullParameter(view2, "this$0");
        view2.loaded = false;
        view2.currentChannel = null;
        view2.headerRow.setVisibility(8);
        view2.shortsSection.setVisibility(8);
        view2.shortsRow.removeAllViews();
        view2.load();
    }
}
