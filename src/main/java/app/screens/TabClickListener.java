/*
 * Forwards each click to the main activity's selectTab, passing the tab index fixed at
 * construction and ignoring which view was clicked.
 */
package app.screens;

import android.view.View;

import ru.ralbenix.rutube.MainActivity;

public final class TabClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int tabIndex;

    public TabClickListener(MainActivity activity, int tabIndex) {
        this.activity = activity;
        this.tabIndex = tabIndex;
    }

    @Override
    public final void onClick(View view) {
        this.activity.selectTab(this.tabIndex);
    }
}
