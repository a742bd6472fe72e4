/*
 * Builds the About screen as a list of text rows, some of which open a link when tapped.
 */
package ru.ralbenix.rutube.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AboutLinkClickListener;
import app.ui.ThemedActivity;

import kotlin.jvm.internal.Intrinsics;

import ru.ralbenix.rutube.R;

public final class AboutActivity extends ThemedActivity {
    /**
     * Appends one row: with a null link it is plain 15sp muted text, with a link it is 16sp
     * ink-coloured and a click passes the link to AboutLinkClickListener. The 12 dp vertical
     * padding is converted with the display density, e.g. 18 px at density 1.5.
     */
    public final void addItem(LinearLayout linearLayout, String str, String str2) {
        TextView textView = new TextView(this);
        textView.setText(str);
        textView.setTextSize(str2 == null ? 15.0f : 16.0f);
        textView.setPadding(0, (int) (12 * getResources().getDisplayMetrics().density), 0, (int) (12 * getResources().getDisplayMetrics().density));
        textView.setTextColor(textView.getResources().getColor(str2 == null ? R.color.muted_ink : R.color.ink));
        if (str2 != null) {
            textView.setOnClickListener(new AboutLinkClickListener(this, str2));
        }
        linearLayout.addView(textView);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_title)).setText(R.string.mine_about);
        // Shown if the package lookup throws, so the version row still appears.
        String versionName = "?";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.about_items);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "root");
        // Rows appear in the order added; the last three carry links.
        addItem(linearLayout, "Трубач — неофициальный клиент RUTUBE", null);
        addItem(linearLayout, "Для Android 4.1 и новее", null);
        addItem(linearLayout, "Версия " + versionName, null);
        addItem(linearLayout, "Разработчик — Sampledev", null);
        addItem(linearLayout, "Канал разработчика", "https://channel.example/sampledev");
        addItem(linearLayout, "Профиль на 4PDA", "https://forum.example/index.php?showuser=sampledev");
        addItem(linearLayout, "Поддержать разработку", "https://pay.example/p/sampledev");
    }
}
