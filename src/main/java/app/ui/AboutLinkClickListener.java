/*
 * Opens a fixed URL in whichever app handles a VIEW intent when the bound view is clicked,
 * starting it from the about-screen activity that created the listener.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.AboutActivity;

public final class AboutLinkClickListener implements View.OnClickListener {
    public final AboutActivity activity;
    public final String url;

    public AboutLinkClickListener(AboutActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Uri.parse accepts any string without validating it, so the target app gets the URL
        // exactly as stored in the url field.
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }
}
