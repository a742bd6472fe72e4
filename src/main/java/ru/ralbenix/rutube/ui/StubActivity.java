/*
 * Placeholder screen built entirely in code. It shows the "title" intent extra as a bold headline
 * with a fixed message beneath it, both centered in a vertical layout with padding. scale turns
 * density-independent sizes into pixels.
 */
package ru.ralbenix.rutube.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ThemedActivity;

import ru.ralbenix.rutube.R;

public final class StubActivity extends ThemedActivity {
    /**
     * The cast truncates toward zero: density 2.75 with base 24 gives 66 px.
     */
    public static final int scale(final float density, final int base) {
        return (int)((base * density));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = this.getIntent().getStringExtra("title");
        // A missing extra becomes an empty string, so setTitle and setText both receive non-null
        // text.
        if (title == null) {
            title = "";
        }

        this.setTitle(title);
        float density = this.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        // In the Android constants used here, 1 is LinearLayout.VERTICAL and 17 on the next line
        // is Gravity.CENTER.
        layout.setOrientation(1);
        layout.setGravity(17);
        layout.setBackgroundColor(layout.getResources().getColor(R.color.page_background));
        layout.setPadding(scale(density, 24), scale(density, 24), scale(density, 24), scale(density, 24));
        TextView headline = new TextView(this);
        headline.setText(title);
        headline.setTextSize(22.0F);
        // Style 1 is Typeface.BOLD; a null typeface keeps the default family.
        headline.setTypeface(null, 1);
        headline.setGravity(17);
        headline.setTextColor(headline.getResources().getColor(R.color.ink));
        layout.addView(headline);
        TextView body = new TextView(this);
        body.setText("Этот раздел пока не перенесён");
        body.setTextSize(15.0F);
        body.setGravity(17);
        body.setTextColor(body.getResources().getColor(R.color.muted_ink));
        // Adds 8 dp of top padding only, separating the body from the headline.
        body.setPadding(0, scale(density, 8), 0, 0);
        layout.addView(body);
        this.setContentView(layout);
    }
}
