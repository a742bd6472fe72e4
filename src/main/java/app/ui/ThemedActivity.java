/*
 * Base activity that applies the user's appearance choice. The choice is read from the "mode" key
 * of the rutube_appearance preferences. Before resources are created, a mode other than system
 * forces the configuration's night flag on or off. onCreate records whether the resulting theme is
 * dark. onResume recomputes that state and recreates the activity when it differs, so a change
 * made elsewhere takes effect on return.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public class ThemedActivity extends Activity {
    /**
     * Dark state computed in onCreate, kept so onResume can detect a change.
     */
    public boolean darkMode;

    @Override
    public void attachBaseContext(final Context context) {
        Context base = context;
        Intrinsics.checkNotNullParameter(base, "base");
        String mode = base.getApplicationContext().getSharedPreferences("rutube_appearance", Context.MODE_PRIVATE)
                .getString("mode", "system");
        // A stored null is treated the same as system.
        if (mode == null) {
            mode = "system";
        }
        // An explicit choice overrides the night flag of the system configuration
        if (!Intrinsics.areEqual(mode, "system")) {
            // Any mode other than dark, including unknown values, forces night off here.
            int nightMode = Intrinsics.areEqual(mode, "dark") ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            // Replaces only the night bits and keeps the UI mode type bits. For example, uiMode
            // 0x21 (normal type, night yes) with mode light becomes 0x11.
            configuration.uiMode = nightMode | configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
            // From API 17, a new context carries the configuration. Older versions update the base
            // context's resources in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                base = base.createConfigurationContext(configuration);
                Intrinsics.checkNotNullExpressionValue(base, "context.createConfigurationContext(configuration)");
            } else {
                base.getResources().updateConfiguration(configuration, base.getResources().getDisplayMetrics());
            }
        }
        // Receives the adjusted context when a mode was forced, otherwise the original one.
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intrinsics.checkNotNullParameter(this, "context");
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("rutube_appearance", Context.MODE_PRIVATE);
        String mode = preferences.getString("mode", "system");
        if (mode == null) {
            mode = "system";
        }
        // The theme is dark when the mode is dark. It is also dark when the mode is anything but
        // light and the applied configuration has night set, so system and unknown values follow
        // the configuration.
        this.darkMode = Intrinsics.areEqual(mode, "dark")
                || !Intrinsics.areEqual(mode, "light")
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes the state stored at creation before computing a fresh one from the current
        // preferences.
        boolean darkMode = this.darkMode;
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("rutube_appearance", Context.MODE_PRIVATE);
        String mode = preferences.getString("mode", "system");
        if (mode == null) {
            mode = "system";
        }
        boolean isDarkTheme = Intrinsics.areEqual(mode, "dark")
                || !Intrinsics.areEqual(mode, "light")
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The appearance was changed while this activity was in the background
        if (darkMode != isDarkTheme) {
            // recreate runs attachBaseContext again, which applies the new mode before the next
            // onCreate stores the new state.
            recreate();
        }
    }
}
