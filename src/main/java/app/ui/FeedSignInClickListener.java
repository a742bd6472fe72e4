package app.ui;

import android.view.View;

import e.b.a.a.m2.g0;

import kotlin.jvm.internal.Intrinsics;

import app.auth.AuthService;

import ru.ralbenix.rutube.R;
import ru.ralbenix.rutube.ui.FeedActivity;

public final class FeedSignInClickListener implements View.OnClickListener {
    public final FeedActivity activity;

    public FeedSignInClickListener(FeedActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onClick(View view) {
        FeedActivity activity2 = this.activity;
        int i = FeedActivity.DEFAULT_TAB_INDEX;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        // Without a token, the status line shows the sign-in message and no request is made.
        if (!AuthService.INSTANCE.hasToken()) {
            String string = activity2.getString(R.string.need_sign_in);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.need_sign_in)");
            activity2.setStatus(string);
            return;
        }
        String str = activity2.subscriptionPath;
        // With no subscription path set, the click does nothing.
        if (str != null) {
            g0.g0(activity2.scope, null, null, new SubscribeContinuation(activity2, str, null), 3, null);
        }
    }
}
