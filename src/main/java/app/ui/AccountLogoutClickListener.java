package app.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.auth.ApiService;
import app.auth.AuthService;

import ru.ralbenix.rutube.ui.AccountActivity;

/**
 * One button with three roles, chosen by auth state: log out when a token exists, submit the code
 * while a draft email is pending, otherwise submit the email.
 */
public final class AccountLogoutClickListener implements View.OnClickListener {
    public final AccountActivity activity;

    public AccountLogoutClickListener(AccountActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onClick(View view) {
        AccountActivity activity2 = this.activity;
        int i = AccountActivity.defaultState;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        AuthService authService = AuthService.INSTANCE;
        if (authService.hasToken()) {
            // Each link of the editor chain is null-checked. If prefs are missing, the stored
            // email and token stay, but the in-memory state below is still cleared.
            SharedPreferences sharedPreferences = AuthService.prefs;
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    SharedPreferences.Editor remove = edit.remove("email");
                    if (remove != null) {
                        SharedPreferences.Editor remove2 = remove.remove("token");
                        if (remove2 != null) {
                            remove2.apply();
                        }
                    }
                }
            }
            // Clear every cached identity and player token before logout() and updateUi(), so the
            // refreshed screen shows no old account data.
            AuthService.latestEmail = null;
            AuthService.cachedName = null;
            AuthService.draftEmail = null;
            AuthService.draftVerificationId = null;
            ApiService.cachedPlayerToken = null;
            ApiService.tokenExpirationMs = null;
            Log.d("RuTube/Auth", "Выход из аккаунта");
            authService.logout();
            activity2.updateUi();
        } else if (AuthService.draftEmail != null) {
            EditText editText = activity2.codeField;
            if (editText != null) {
                String obj = StringsKt.trim(editText.getText().toString()).toString();
                // The busy state is set before the task is handed off.
                activity2.setBusy(true);
                BuildersKt.launch(activity2.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CodeVerificationTask(activity2, obj));
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("code");
            throw null;
        } else {
            EditText editText2 = activity2.emailField;
            if (editText2 != null) {
                String obj2 = StringsKt.trim(editText2.getText().toString()).toString();
                activity2.setBusy(true);
                BuildersKt.launch(activity2.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EmailLoginTask(activity2, obj2));
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("email");
            throw null;
        }
    }
}
