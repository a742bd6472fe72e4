/*
 * Adapts a Kotlin no-argument function to a click listener, invoking it on every click and
 * ignoring both its return value and the clicked view.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CallbackClickListener implements View.OnClickListener {
    public final Function0 callback;

    public CallbackClickListener(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(callback, "$onClick");
        callback.invoke();
    }
}
