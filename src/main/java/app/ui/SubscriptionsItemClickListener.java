/*
 * Opens the video behind a tapped row of the subscriptions list through
 * SubscriptionsView.openVideo.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import kotlin.jvm.internal.Intrinsics;

import app.model.Video;

public final class SubscriptionsItemClickListener implements AdapterView.OnItemClickListener {
    public final SubscriptionsView view;

    public SubscriptionsItemClickListener(SubscriptionsView view) {
        this.view = view;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View itemView, int position, long id) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        // Header rows of channelList are subtracted, e.g. with 2 headers position 5 is adapter
        // index 3. A null result, such as for a tapped header, is ignored.
        Video videoAt = view.adapter.getVideoAt(position - view.channelList.getHeaderViewsCount());
        if (videoAt != null) {
            view.openVideo(videoAt);
        }
    }
}
