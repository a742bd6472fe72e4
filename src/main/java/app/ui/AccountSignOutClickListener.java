/*
 * Ends or cancels sign-in from the account screen: it discards any pending email and verification
 * id, calls AuthService.logout, then redraws the activity.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.auth.AuthService;

import ru.ralbenix.rutube.ui.AccountActivity;

public final class AccountSignOutClickListener implements View.OnClickListener {
    public final AccountActivity activity;

    public AccountSignOutClickListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        AuthService authService = AuthService.INSTANCE;
        // Only the draft fields and whatever logout() itself does are affected; stored preferences
        // and cached player tokens are not touched on this path.
        AuthService.draftEmail = null;
        AuthService.draftVerificationId = null;
        authService.logout();
        activity.updateUi();
    }
}
