/*
 * Handles the one account button whose action depends on the sign-in state kept in AuthService's
 * static fields. With a stored token it signs out: it removes the email and token preferences,
 * clears cached names, drafts and the player token, then redraws the screen. With a draft email
 * pending, it submits the typed code through CodeVerificationTask. Otherwise it submits the typed
 * email through EmailLoginTask. Both submissions mark the activity busy first and run in the
 * activity's coroutine scope.
 */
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

public final class AccountLogoutClickListener implements View.OnClickListener {
    public final AccountActivity activity;

    public AccountLogoutClickListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        AuthService authService = AuthService.INSTANCE;
        // Branch order matters: a stored token wins over a pending draft, so a signed-in user
        // never reaches code or email submission.
        if (authService.hasToken()) {
            // Each editor step is null-checked, so if the preferences were never set up the stored
            // email and token stay on disk, while the in-memory state below is still cleared.
            SharedPreferences sharedPreferences = AuthService.prefs;
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    SharedPreferences.Editor remove = edit.remove("email");
                    if (remove != null) {
                        SharedPreferences.Editor remove2 = remove.remove("token");
                        if (remove2 != null) {
                            // apply() writes asynchronously, so the removal is queued rather than
                            // finished when logout() runs.
                            remove2.apply();
                        }
                    }
                }
            }
            AuthService.latestEmail = null;
            AuthService.cachedName = null;
            AuthService.draftEmail = null;
            AuthService.draftVerificationId = null;
            // The cached player token and its expiry time are dropped as well, so a token fetched
            // during the ended session is not kept in memory.
            ApiService.cachedPlayerToken = null;
            ApiService.tokenExpirationMs = null;
            Log.d("RuTube/Auth", "Выход из аккаунта");
            authService.logout();
            activity.updateUi();
        } else if (AuthService.draftEmail != null) {
            EditText codeField = activity.codeField;
            if (codeField != null) {
                String code = StringsKt.trim(codeField.getText().toString()).toString();
                // setBusy(true) is called before launching, so the busy state is already shown
                // while the task is pending.
                activity.setBusy(true);
                BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CodeVerificationTask(activity, code));
                return;
            }
            // Reached only when the code field was never assigned; it throws instead of returning.
            Intrinsics.throwUninitializedPropertyAccessException("code");
            throw null;
        } else {
            EditText emailField = activity.emailField;
            if (emailField != null) {
                String email = StringsKt.trim(emailField.getText().toString()).toString();
                activity.setBusy(true);
                BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EmailLoginTask(activity, email));
                return;
            }
            // As above, but for the email field: an unassigned field throws an
            // uninitialized-property exception.
            Intrinsics.throwUninitializedPropertyAccessException("email");
            throw null;
        }
    }
}
