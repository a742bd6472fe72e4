package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.DownloadsActivity;

/**
 * Runs the given callback on any click. The clicked view is not used.
 */
public final class CallbackClickListener implements View.OnClickListener {
    public final Function0 callback;

    public CallbackClickListener(Function0 function0) {
        this.callback = function0;
    }

    @Override
    public final void onClick(View view) {
        Function0 function0 = this.callback;
        int i = DownloadsActivity.DEFAULT_FLAG;
        Intrinsics.checkNotNullParameter(function0, "$onClick");
        function0.invoke();
    }
}
