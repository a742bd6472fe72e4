package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import ru.ralbenix.rutube.ui.AboutActivity;
import ru.ralbenix.rutube.ui.AccountActivity;
import ru.ralbenix.rutube.ui.AppearanceActivity;
import ru.ralbenix.rutube.ui.DownloadsActivity;
import ru.ralbenix.rutube.ui.StubActivity;
import ru.ralbenix.rutube.ui.VideoListActivity;

/**
 * Maps a menu entry's kind to the activity it opens.
 */
public final class DetailMenuClickListener implements android.view.View.OnClickListener {
    public final MineView view;
    public final String title;
    public final String kind;

    @Override
    public final void onClick(View v) {
        MineView scrollView = this.view;
        String title = this.title;
        String str = this.kind;
        Intrinsics.checkNotNullParameter(scrollView, "this$0");
        // The title is required, since unknown kinds pass it to the stub screen.
        Intrinsics.checkNotNullParameter(title, "$title");
        Intent intent;
        if (str != null) {
            // "liked" and "later" share one list screen, told apart by the "kind" extra.
            if (Intrinsics.areEqual(str, "liked") || Intrinsics.areEqual(str, "later")) {
                Context context = scrollView.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "context");
                intent = new Intent(context, VideoListActivity.class).putExtra("kind", str);
            } else if (Intrinsics.areEqual(str, "account")) {
                intent = new Intent(scrollView.getContext(), AccountActivity.class);
            } else if (Intrinsics.areEqual(str, "downloads")) {
                intent = new Intent(scrollView.getContext(), DownloadsActivity.class);
            } else if (Intrinsics.areEqual(str, "appearance")) {
                intent = new Intent(scrollView.getContext(), AppearanceActivity.class);
            } else if (Intrinsics.areEqual(str, "about")) {
                intent = new Intent(scrollView.getContext(), AboutActivity.class);
            } else {
                intent = new Intent(scrollView.getContext(), StubActivity.class).putExtra("title", title);
            }
        } else {
            intent = new Intent(scrollView.getContext(), StubActivity.class).putExtra("title", title);
        }
        scrollView.getContext().startActivity(intent);
    }

    public DetailMenuClickListener(MineView view, String title, String kind) {
        this.view = view;
        this.title = title;
        this.kind = kind;
    }
}
