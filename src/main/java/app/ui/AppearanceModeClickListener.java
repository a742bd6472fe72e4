/*
 * Switches the app's appearance mode when one of the mode options is clicked, storing the chosen
 * string under key "mode" in a private preferences file.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.AppearanceActivity;

public final class AppearanceModeClickListener implements View.OnClickListener {
    public final AppearanceActivity activity;
    public final String mode;

    public AppearanceModeClickListener(AppearanceActivity activity, String mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(mode, "$mode");
        Intrinsics.checkNotNullParameter(activity, "context");
        // A missing value reads as "system", so clicking the system option on a fresh install
        // changes nothing.
        String current = activity.getApplicationContext().getSharedPreferences("rutube_appearance", Context.MODE_PRIVATE).getString("mode", "system");
        if (current == null) {
            current = "system";
        }
        // Only a real change writes the preference and calls recreate(), which rebuilds the
        // activity so the new mode can apply. Clicking the current mode again does nothing.
        if (!Intrinsics.areEqual(current, mode)) {
            Intrinsics.checkNotNullParameter(activity, "context");
            Intrinsics.checkNotNullParameter(mode, "mode");
            activity.getApplicationContext().getSharedPreferences("rutube_appearance", Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
            activity.recreate();
        }
    }
}
