/*
 * Toggles selection of one channel in a SubscriptionsView. Clicking the already selected channel
 * clears the selection, hides the header and shorts rows, and calls updateFeed. Clicking another
 * channel fills the header with its name, subscriber label and avatar, and shows its cached videos
 * at once. It then launches SubscriptionSelectCoroutine for that channel in the view's scope.
 */
package app.ui;

import android.view.View;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import app.model.ChannelInfo;
import app.model.Video;

import java.util.List;

public final class ChannelToggleClickListener implements View.OnClickListener {
    public final ChannelInfo channel;
    public final SubscriptionsView view;

    public ChannelToggleClickListener(SubscriptionsView view, ChannelInfo channel) {
        this.view = view;
        this.channel = channel;
    }

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Intrinsics.checkNotNullParameter(channel, "$channel");
        ChannelInfo selected = view.currentChannel;
        // This is an identity comparison: only the same ChannelInfo instance counts as a deselect.
        // An equal but separate object for the same channel is treated as a new selection.
        if (selected == channel) {
            view.currentChannel = null;
            view.headerRow.setVisibility(View.GONE);
            view.shortsSection.setVisibility(View.GONE);
            view.shortsRow.removeAllViews();
            view.updateFeed();
            return;
        }
        view.currentChannel = channel;
        view.titleView.setText(channel.name);
        view.subtitleView.setText(Video.subscribersLabel(channel.subscribersCount));
        // The subtitle is hidden when the count is zero or negative; e.g. 0 subscribers shows no
        // subtitle line.
        view.subtitleView.setVisibility(channel.subscribersCount > 0 ? View.VISIBLE : View.GONE);
        view.headerRow.setVisibility(View.VISIBLE);
        ImageLoader.INSTANCE.display(view.avatarView, channel.avatarUrl, view.dp(88));
        view.adapter.clearRows();
        // Cached videos for the channel id are shown immediately. A channel with no cache entry
        // gets an empty list, so the rows cleared above stay empty.
        List list = (List) view.videosByChannel.get(channel.id);
        if (list == null) {
            list = EmptyList.INSTANCE;
        }
        view.adapter.addVideos("", list, false);
        BuildersKt.launch(view.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SubscriptionSelectCoroutine(channel, view));
    }
}
