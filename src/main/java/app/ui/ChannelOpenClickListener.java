package app.ui;

import android.content.Context;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.model.ChannelInfo;

import ru.ralbenix.rutube.ui.FeedActivity;

public final class ChannelOpenClickListener implements View.OnClickListener {
    public final SubscriptionsView view;

    public ChannelOpenClickListener(SubscriptionsView view2) {
        this.view = view2;
    }

    @Override
    public final void onClick(View view2) {
        SubscriptionsView view3 = this.view;
        Intrinsics.checkNotNullParameter(view3, "this$0");
        ChannelInfo channelInfo = view3.currentChannel;
        // Only acts while a channel is selected. It opens that channel's feed by its id and name.
        if (channelInfo != null) {
            Context context = view3.getContext();
            Context context2 = view3.getContext();
            Intrinsics.checkNotNullExpressionValue(context2, "context");
            context.startActivity(FeedActivity.channelIntent(context2, channelInfo.id, channelInfo.name));
        }
    }
}
