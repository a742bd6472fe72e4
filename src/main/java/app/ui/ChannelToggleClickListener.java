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
    public final ChannelInfo $channel;
    public final SubscriptionsView view;

    public ChannelToggleClickListener(SubscriptionsView view2, ChannelInfo channelInfo) {
        this.view = view2;
        this.$channel = channelInfo;
    }

    @Override
    public final void onClick(View view2) {
        SubscriptionsView view3 = this.view;
        ChannelInfo channelInfo = this.$channel;
        Intrinsics.checkNotNullParameter(view3, "this$0");
        Intrinsics.checkNotNullParameter(channelInfo, "$channel");
        ChannelInfo channelInfo2 = view3.currentChannel;
        // Channels are compared by reference. Tapping the selected channel again deselects it,
        // hides its header and shorts, and restores the full feed.
        if (channelInfo2 == channelInfo) {
            view3.currentChannel = null;
            view3.headerRow.setVisibility(8);
            view3.shortsSection.setVisibility(8);
            view3.shortsRow.removeAllViews();
            view3.updateFeed();
            return;
        }
        view3.currentChannel = channelInfo;
        view3.titleView.setText(channelInfo.name);
        view3.subtitleView.setText(Video.subscribersLabel(channelInfo.subscribersCount));
        // The subscriber line is hidden when the count is zero or negative.
        view3.subtitleView.setVisibility(channelInfo.subscribersCount > 0 ? 0 : 8);
        view3.headerRow.setVisibility(0);
        // The avatar is loaded at 88dp.
        ImageLoader.INSTANCE.display(view3.avatarView, channelInfo.avatarUrl, view3.dp(88));
        view3.adapter.clearRows();
        FeedAdapter feedAdapter = view3.adapter;
        // Videos already stored for the channel show at once, or an empty list if none are stored.
        // The task is started after they are added.
        List list = (List) view3.videosByChannel.get(channelInfo.id);
        if (list == null) {
            list = EmptyList.INSTANCE;
        }
        feedAdapter.addVideos("", list, false);
        BuildersKt.launch(view3.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SubscriptionSelectCoroutine(channelInfo, view3));
    }
}
