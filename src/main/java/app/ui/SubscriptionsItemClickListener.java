package app.ui;

import android.view.View;
import android.widget.AdapterView;

import kotlin.jvm.internal.Intrinsics;

import app.model.Video;

public final class SubscriptionsItemClickListener implements AdapterView.OnItemClickListener {
    public final SubscriptionsView view;

    public SubscriptionsItemClickListener(SubscriptionsView view2) {
        this.view = view2;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view2, int i, long j) {
        SubscriptionsView view3 = this.view;
        Intrinsics.checkNotNullParameter(view3, "this$0");
        // ListView positions count header views, so they are subtracted. With one header, position
        // 3 is adapter index 2. A null result is ignored.
        Video videoAt = view3.adapter.getVideoAt(i - view3.channelList.getHeaderViewsCount());
        if (videoAt != null) {
            view3.openVideo(videoAt);
        }
    }
}
