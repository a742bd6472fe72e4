package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.auth.AuthService;

import ru.ralbenix.rutube.ui.AccountActivity;

/**
 * Drops the pending email login and logs out. Unlike AccountLogoutClickListener, it leaves the
 * stored email and token and the cached player token untouched.
 */
public final class AccountSignOutClickListener implements View.OnClickListener {
    public final AccountActivity activity;

    public AccountSignOutClickListener(AccountActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onClick(View view) {
        AccountActivity activity2 = this.activity;
        int i = AccountActivity.defaultState;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        AuthService authService = AuthService.INSTANCE;
        AuthService.draftEmail = null;
        AuthService.draftVerificationId = null;
        authService.logout();
        activity2.updateUi();
    }
}
