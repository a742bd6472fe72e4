/*
 * Handles the subscribe action on the feed screen. Without a stored token it only shows the
 * need-sign-in message in the status line. With a token, it launches SubscribeContinuation in the
 * activity's scope for the current subscription path.
 */
package app.ui;

import android.view.View;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.jvm.internal.Intrinsics;

import app.auth.AuthService;

import ru.ralbenix.rutube.R;
import ru.ralbenix.rutube.ui.FeedActivity;

public final class FeedSignInClickListener implements View.OnClickListener {
    public final FeedActivity activity;

    public FeedSignInClickListener(FeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        if (!AuthService.INSTANCE.hasToken()) {
            String string = activity.getString(R.string.need_sign_in);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.need_sign_in)");
            activity.setStatus(string);
            return;
        }
        String subscriptionPath = activity.subscriptionPath;
        // A null subscription path makes the click a no-op, even for a signed-in user.
        if (subscriptionPath != null) {
            BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SubscribeContinuation(activity, subscriptionPath));
        }
    }
}
