package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.ui.AppearanceActivity;

/**
 * Saves the chosen appearance mode and restarts the activity so the new mode applies.
 */
public final class AppearanceModeClickListener implements View.OnClickListener {
    public final AppearanceActivity activity;
    public final String mode;

    public AppearanceModeClickListener(AppearanceActivity activity2, String str) {
        this.activity = activity2;
        this.mode = str;
    }

    @Override
    public final void onClick(View view) {
        AppearanceActivity activity2 = this.activity;
        String str = this.mode;
        int i = AppearanceActivity.defaultMode;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        Intrinsics.checkNotNullParameter(str, "$mode");
        Intrinsics.checkNotNullParameter(activity2, "context");
        String string = activity2.getApplicationContext().getSharedPreferences("rutube_appearance", 0).getString("mode", "system");
        // Missing or null stored values count as "system".
        if (string == null) {
            string = "system";
        }
        // Writing and recreating only on a real change means tapping the current mode does not
        // restart the screen.
        if (!Intrinsics.areEqual(string, str)) {
            Intrinsics.checkNotNullParameter(activity2, "context");
            Intrinsics.checkNotNullParameter(str, "mode");
            // apply() updates the in-memory prefs at once, so the recreated activity already reads
            // the new mode.
            activity2.getApplicationContext().getSharedPreferences("rutube_appearance", 0).edit().putString("mode", str).apply();
            activity2.recreate();
        }
    }
}
