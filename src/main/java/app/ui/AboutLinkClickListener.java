package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.AboutActivity;

/**
 * Each link gets its own listener with its URL fixed at construction. A click passes that URL to
 * another app through an ACTION_VIEW intent.
 */
public final class AboutLinkClickListener implements View.OnClickListener {
    public final AboutActivity activity;
    public final String url;

    public AboutLinkClickListener(AboutActivity activity, String str) {
        this.activity = activity;
        this.url = str;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = this.activity;
        String str = this.url;
        int i = AboutActivity.defaultIndex;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
    }
}
