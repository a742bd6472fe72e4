/*
 * Shows the theme choice screen, built entirely in code: a title, then one tappable row for each
 * of the system, light and dark modes, all inside a ScrollView. The saved mode is read from shared
 * preferences and its row gets a check mark; each row passes its mode to
 * AppearanceModeClickListener.
 */
package ru.ralbenix.rutube.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.AppearanceModeClickListener;
import app.ui.ThemedActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.R;

public final class AppearanceActivity extends ThemedActivity {
    /**
     * Container for the mode rows, assigned in onCreate before any use.
     */
    public LinearLayout itemsLayout;

    /**
     * Converts dp to pixels, truncating: 16 dp at density 1.5 gives 24 px, 14 dp at 2.75 gives 38
     * (38.5 truncated).
     */
    public final int dpToPx(int i) {
        return (int) (i * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout linearLayout = new LinearLayout(this);
        // Orientation 1 is vertical, stacking the title above the rows.
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundColor(linearLayout.getResources().getColor(R.color.page_background));
        TextView textView = new TextView(this);
        textView.setText(R.string.mine_appearance);
        textView.setTextSize(22.0f);
        textView.setTypeface(null, 1);
        textView.setTextColor(textView.getResources().getColor(R.color.ink));
        textView.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(12));
        linearLayout.addView(textView);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(1);
        linearLayout2.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        this.itemsLayout = linearLayout2;
        if (linearLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("items");
            throw null;
        }
        linearLayout.addView(linearLayout2);
        // The ScrollView wraps the whole column, so the title and rows scroll together when they
        // do not fit.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout);
        setContentView(scrollView);
        LinearLayout linearLayout3 = this.itemsLayout;
        if (linearLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("items");
            throw null;
        }
        // Emptied before filling, so the container holds only the rows built below.
        linearLayout3.removeAllViews();
        Intrinsics.checkNotNullParameter(this, "context");
        // Falls back to system when the key is missing or the stored value is null; a stored value
        // other than the three modes leaves every row unchecked.
        String string = getApplicationContext().getSharedPreferences("rutube_appearance", 0).getString("mode", "system");
        if (string == null) {
            string = "system";
        }
        for (String mode : CollectionsKt.listOf(new String[]{"system", "light", "dark"})) {
            LinearLayout linearLayout4 = this.itemsLayout;
            if (linearLayout4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("items");
                throw null;
            }
            boolean selected = Intrinsics.areEqual(mode, string);
            LinearLayout linearLayout5 = new LinearLayout(this);
            linearLayout5.setOrientation(0);
            // Orientation 0 lays the label and check side by side; gravity 16 centres them
            // vertically.
            linearLayout5.setGravity(16);
            linearLayout5.setClickable(true);
            linearLayout5.setFocusable(true);
            linearLayout5.setBackgroundResource(R.drawable.focus_frame);
            linearLayout5.setPadding(0, dpToPx(14), 0, dpToPx(14));
            linearLayout5.setOnClickListener(new AppearanceModeClickListener(this, mode));
            TextView textView2 = new TextView(this);
            Intrinsics.checkNotNullParameter(mode, "mode");
            // Any mode other than light or dark gets the system label.
            textView2.setText(Intrinsics.areEqual(mode, "light") ? "Светлая" : Intrinsics.areEqual(mode, "dark") ? "Тёмная" : "Как в системе");
            textView2.setTextSize(16.0f);
            textView2.setTextColor(textView2.getResources().getColor(R.color.ink));
            // Zero width with weight 1 gives the label all spare width, pushing the check mark to
            // the right edge.
            linearLayout5.addView(textView2, new LinearLayout.LayoutParams(0, -2, 1.0f));
            if (selected) {
                TextView textView3 = new TextView(this);
                textView3.setText("✓");
                textView3.setTextSize(18.0f);
                textView3.setTextColor(textView3.getResources().getColor(R.color.rutube_red));
                linearLayout5.addView(textView3);
            }
            linearLayout4.addView(linearLayout5);
            // A divider follows every row except dark, the last, so lines appear only between
            // rows.
            if (!Intrinsics.areEqual(mode, "dark")) {
                LinearLayout linearLayout6 = this.itemsLayout;
                if (linearLayout6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("items");
                    throw null;
                }
                View view = new View(this);
                view.setBackgroundColor(view.getResources().getColor(R.color.hairline));
                // Full width (-1 is MATCH_PARENT) and 1 pixel tall, not 1 dp.
                linearLayout6.addView(view, new LinearLayout.LayoutParams(-1, 1));
            }
        }
    }
}
