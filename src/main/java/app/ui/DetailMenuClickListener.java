/*
 * Opens the screen for one menu entry inside a MineView, chosen by a kind string. The kinds liked
 * and later both open VideoListActivity with the kind as an extra, so one list screen serves both.
 * The kinds account, downloads, appearance and about each open their own activity. Any other kind,
 * or a null kind, opens StubActivity captioned with the entry's title. Exactly one activity is
 * started per click.
 */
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

public final class DetailMenuClickListener implements android.view.View.OnClickListener {
    public final MineView view;
    public final String title;
    public final String kind;

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Intrinsics.checkNotNullParameter(title, "$title");
        Intent intent;
        if (kind != null) {
            // The comparison is exact string equality, so a kind differing in case falls through
            // to the stub screen.
            if (Intrinsics.areEqual(kind, "liked") || Intrinsics.areEqual(kind, "later")) {
                Context context = view.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "context");
                // The extra key "kind" tells VideoListActivity which of the two lists to show.
                intent = new Intent(context, VideoListActivity.class).putExtra("kind", kind);
            } else if (Intrinsics.areEqual(kind, "account")) {
                intent = new Intent(view.getContext(), AccountActivity.class);
            } else if (Intrinsics.areEqual(kind, "downloads")) {
                intent = new Intent(view.getContext(), DownloadsActivity.class);
            } else if (Intrinsics.areEqual(kind, "appearance")) {
                intent = new Intent(view.getContext(), AppearanceActivity.class);
            } else if (Intrinsics.areEqual(kind, "about")) {
                intent = new Intent(view.getContext(), AboutActivity.class);
            } else {
                // An unrecognised kind gets the same stub screen as a null kind, captioned with
                // the title.
                intent = new Intent(view.getContext(), StubActivity.class).putExtra("title", title);
            }
        } else {
            intent = new Intent(view.getContext(), StubActivity.class).putExtra("title", title);
        }
        // The activity is started from the MineView's own context.
        view.getContext().startActivity(intent);
    }

    public DetailMenuClickListener(MineView view, String title, String kind) {
        this.view = view;
        this.title = title;
        this.kind = kind;
    }
}
