/*
 * Starts AccountActivity from the held main activity whenever the view is clicked. It uses an
 * explicit intent with no extras and ignores the clicked view itself.
 */
package app.screens;

import android.content.Intent;
import android.view.View;

import ru.ralbenix.rutube.MainActivity;
import ru.ralbenix.rutube.ui.AccountActivity;

public final class AccountClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public AccountClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startActivity(new Intent(this.activity, AccountActivity.class));
    }
}
