/*
 * Drives a sign-in screen with three states read from AuthService: signed in, waiting for a code
 * sent to a draft email, and entering an email. onCreate binds the views, calls loadSavedSession,
 * attaches listeners to the two buttons and calls updateUi, which shows or hides the inputs and
 * relabels the buttons for the current state. setBusy and showError give progress and error
 * feedback. View fields are set only in onCreate, so calling these methods earlier throws an
 * uninitialized-property exception.
 */
package ru.ralbenix.rutube.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.auth.AuthService;
import app.ui.AccountLogoutClickListener;
import app.ui.AccountSignOutClickListener;
import app.ui.ThemedActivity;

import kotlinx.coroutines.CoroutineScopeKt;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.CoroutineScope;

import java.util.ArrayList;

import ru.ralbenix.rutube.R;

public final class AccountActivity extends ThemedActivity {
    /**
     * View fields stay null until onCreate assigns them; every read checks for null and throws
     * UninitializedPropertyAccessException naming the view.
     */
    public TextView actionButton;
    public ProgressBar busyIndicator;
    public EditText codeField;
    public EditText emailField;
    public TextView hintView;
    /**
     * Runs on the main dispatcher with a SupervisorJob, so one failing child coroutine does not
     * cancel its siblings or the scope.
     */
    public final CoroutineScope scope;
    public TextView secondaryButton;
    public TextView statusView;
    public TextView titleView;

    public AccountActivity() {
        // Created per activity instance, so each screen has its own scope, cancelled in onDestroy.
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(SupervisorKt.SupervisorJob(null)));
    }

    /**
     * Static helper taking the activity explicitly; it shows the exception message, or the
     * account_error text when the message is null, and makes the status line visible (0 is
     * View.VISIBLE).
     */
    public static final void showError(AccountActivity accountActivity, Exception exc) {
        TextView textView = accountActivity.statusView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        String message = exc.getMessage();
        if (message == null) {
            message = accountActivity.getString(R.string.account_error);
        }
        textView.setText(message);
        TextView textView2 = accountActivity.statusView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        textView2.setVisibility(0);
    }

    /**
     * Rebuilds the screen from AuthService state, checked in priority order: a token wins over a
     * draft email, so the code step is never shown while a token exists.
     */
    public final void updateUi() {
        TextView textView = this.statusView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        // Hidden first (8 is View.GONE), so an error from an earlier attempt disappears on every
        // refresh.
        textView.setVisibility(8);
        if (AuthService.INSTANCE.hasToken()) {
            TextView textView2 = this.titleView;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("title");
                throw null;
            }
            textView2.setText(getString(R.string.account_title_signed_in));
            TextView textView3 = this.hintView;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("hint");
                throw null;
            }
            // The hint lists the cached name and the latest email, one per line, skipping nulls:
            // with only the email known it shows that one line, and with both null it is empty.
            String[] strArr = {AuthService.cachedName, AuthService.latestEmail};
            Intrinsics.checkNotNullParameter(strArr, "elements");
            Intrinsics.checkNotNullParameter(strArr, "<this>");
            ArrayList arrayList = new ArrayList();
            Intrinsics.checkNotNullParameter(strArr, "<this>");
            Intrinsics.checkNotNullParameter(arrayList, "destination");
            for (int i = 0; i < 2; i++) {
                String str = strArr[i];
                if (str != null) {
                    arrayList.add(str);
                }
            }
            // Joins with a newline, no prefix or postfix and no limit (-1), so the ellipsis text
            // is never used.
            textView3.setText(CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", null));
            EditText editText = this.emailField;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("email");
                throw null;
            }
            // Signed in: both inputs are hidden and the main button reads sign out.
            editText.setVisibility(8);
            EditText editText2 = this.codeField;
            if (editText2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("code");
                throw null;
            }
            editText2.setVisibility(8);
            TextView textView4 = this.actionButton;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("action");
                throw null;
            }
            textView4.setText(getString(R.string.account_sign_out));
            TextView textView5 = this.secondaryButton;
            if (textView5 != null) {
                textView5.setVisibility(8);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("secondary");
                throw null;
            }
        } else if (AuthService.draftEmail != null) {
            // Code step: a draft email exists but no token yet; the hint formats account_hint_code
            // with that email and the secondary button offers another email.
            TextView textView6 = this.titleView;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("title");
                throw null;
            }
            textView6.setText(getString(R.string.account_title_code));
            TextView textView7 = this.hintView;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("hint");
                throw null;
            }
            textView7.setText(getString(R.string.account_hint_code, AuthService.draftEmail));
            EditText editText3 = this.emailField;
            if (editText3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("email");
                throw null;
            }
            editText3.setVisibility(8);
            EditText editText4 = this.codeField;
            if (editText4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("code");
                throw null;
            }
            // The code field shows while the email field is gone, so in every state at most one
            // input is visible.
            editText4.setVisibility(0);
            EditText editText5 = this.codeField;
            if (editText5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("code");
                throw null;
            }
            // Focus moves to the code field so typing starts there.
            editText5.requestFocus();
            TextView textView8 = this.actionButton;
            if (textView8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("action");
                throw null;
            }
            textView8.setText(getString(R.string.account_sign_in));
            TextView textView9 = this.secondaryButton;
            if (textView9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("secondary");
                throw null;
            }
            textView9.setVisibility(0);
            TextView textView10 = this.secondaryButton;
            if (textView10 != null) {
                textView10.setText(getString(R.string.account_other_email));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("secondary");
                throw null;
            }
        } else {
            // Email step, used when there is neither a token nor a draft email; the code field is
            // hidden and emptied, so a code typed for an earlier email does not carry over.
            TextView textView11 = this.titleView;
            if (textView11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("title");
                throw null;
            }
            textView11.setText(getString(R.string.account_sign_in));
            TextView textView12 = this.hintView;
            if (textView12 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("hint");
                throw null;
            }
            textView12.setText(getString(R.string.account_hint_email));
            EditText editText6 = this.emailField;
            if (editText6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("email");
                throw null;
            }
            editText6.setVisibility(0);
            EditText editText7 = this.codeField;
            if (editText7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("code");
                throw null;
            }
            editText7.setVisibility(8);
            EditText editText8 = this.codeField;
            if (editText8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("code");
                throw null;
            }
            editText8.setText("");
            TextView textView13 = this.actionButton;
            if (textView13 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("action");
                throw null;
            }
            textView13.setText(getString(R.string.account_send_code));
            TextView textView14 = this.secondaryButton;
            if (textView14 != null) {
                textView14.setVisibility(8);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("secondary");
                throw null;
            }
        }
    }

    /**
     * While busy the progress bar shows and the main button is disabled, blocking further taps
     * until setBusy(false); the secondary button is left as it is.
     */
    public final void setBusy(boolean busy) {
        ProgressBar progressBar = this.busyIndicator;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("busy");
            throw null;
        }
        // 0 and 8 are View.VISIBLE and View.GONE.
        progressBar.setVisibility(busy ? 0 : 8);
        TextView textView = this.actionButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("action");
            throw null;
        }
        textView.setEnabled(!busy);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the findViewById calls; otherwise each lookup returns null
        // and the following check throws.
        setContentView(R.layout.activity_account);
        View findViewById = findViewById(R.id.account_title);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.account_title)");
        this.titleView = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.account_hint);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.account_hint)");
        this.hintView = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.account_email);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.account_email)");
        this.emailField = (EditText) findViewById3;
        View findViewById4 = findViewById(R.id.account_code);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.account_code)");
        this.codeField = (EditText) findViewById4;
        View findViewById5 = findViewById(R.id.account_action);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.account_action)");
        this.actionButton = (TextView) findViewById5;
        View findViewById6 = findViewById(R.id.account_secondary);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.account_secondary)");
        this.secondaryButton = (TextView) findViewById6;
        View findViewById7 = findViewById(R.id.account_status);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(R.id.account_status)");
        this.statusView = (TextView) findViewById7;
        View findViewById8 = findViewById(R.id.account_busy);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(R.id.account_busy)");
        this.busyIndicator = (ProgressBar) findViewById8;
        // loadSavedSession runs before the listeners are attached and before updateUi, so the
        // first updateUi sees whatever AuthService state it sets.
        AuthService.INSTANCE.loadSavedSession(this);
        TextView textView = this.actionButton;
        if (textView != null) {
            // The action button keeps this one listener in all three states; only its label
            // changes in updateUi.
            textView.setOnClickListener(new AccountLogoutClickListener(this));
            TextView textView2 = this.secondaryButton;
            if (textView2 != null) {
                textView2.setOnClickListener(new AccountSignOutClickListener(this));
                updateUi();
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("secondary");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("action");
        throw null;
    }

    @Override
    public void onDestroy() {
        // Cancels every coroutine started in scope when the activity is destroyed; the scope
        // cannot be reused after this.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }
}
