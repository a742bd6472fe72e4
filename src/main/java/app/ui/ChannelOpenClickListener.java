/*
 * Opens the feed screen for the channel currently selected in a SubscriptionsView when the bound
 * view is clicked.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.model.ChannelInfo;

import ru.ralbenix.rutube.ui.FeedActivity;

public final class ChannelOpenClickListener implements View.OnClickListener {
    public final SubscriptionsView view;

    public ChannelOpenClickListener(SubscriptionsView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        ChannelInfo channelInfo = view.currentChannel;
        // With no channel selected the click does nothing. Otherwise the channel's id and name go
        // into the intent built by FeedActivity.channelIntent, which is started from the view's
        // own context.
        if (channelInfo != null) {
            Context context = view.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "context");
            context.startActivity(FeedActivity.channelIntent(context, channelInfo.id, channelInfo.name));
        }
    }
}
