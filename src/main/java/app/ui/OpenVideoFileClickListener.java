/*
 * Opens a downloaded video file in an external player when clicked. It builds a content URI
 * through FileProvider on API 24 and newer, or a file URI before that. It then asks
 * DownloadsActivity.tryOpenFile to start a viewer, first as an MPEG transport stream and then as
 * any video type. Failures show a long toast.
 */
package app.ui;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import ru.ralbenix.rutube.ui.DownloadsActivity;

public final class OpenVideoFileClickListener implements View.OnClickListener {
    public final File file;
    public final DownloadsActivity activity;

    public OpenVideoFileClickListener(DownloadsActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        Uri uri;
        String message;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(file, "$file");
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            message = new StringBuilder("Не удалось открыть файл: ").append(e.getMessage()).toString();
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        Intrinsics.checkNotNullExpressionValue(uri, "uri");
        if (activity.tryOpenFile(uri, "video/mp2t") || activity.tryOpenFile(uri, "video/*")) {
            return;
        }
        message = "Нет приложения, которое откроет это видео";
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
