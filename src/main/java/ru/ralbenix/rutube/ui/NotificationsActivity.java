/*
 * Shows the notifications screen in the shared list layout. It restores the saved session, looks
 * up the list, busy indicator and status views, and then does one of two things: without a token
 * it shows a sign-in message, and with one it shows the busy indicator and launches
 * NotificationsLoader in a coroutine. The coroutine runs in a main-thread scope that the activity
 * owns and cancels in onDestroy. showStatus is public, and the loader receives this activity
 * itself.
 */
package ru.ralbenix.rutube.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.auth.AuthService;
import app.ui.NotificationsLoader;
import app.ui.ThemedActivity;

import ru.ralbenix.rutube.R;

public final class NotificationsActivity extends ThemedActivity {
    /**
     * The main dispatcher keeps launched work on the UI thread, where views may be touched;
     * SupervisorJob stops one failing child from cancelling the scope or its siblings.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(SupervisorKt.SupervisorJob(null)));
    public ListView list;
    public ProgressBar busyIndicator;
    public TextView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_list);

        AuthService auth = AuthService.INSTANCE;
        // Runs before the hasToken check below, which reads the restored session.
        auth.loadSavedSession(this);
        ((TextView) this.findViewById(R.id.list_title)).setText(R.string.notifications);

        // All three views are assigned before the branch below, because showStatus dereferences
        // statusView.
        this.list = (ListView) this.findViewById(R.id.list_items);
        this.busyIndicator = (ProgressBar) this.findViewById(R.id.list_busy);
        this.statusView = (TextView) this.findViewById(R.id.list_status);

        // Without a token no load is launched, and the busy indicator keeps its layout visibility.
        if (!auth.hasToken()) {
            this.showStatus(this.getString(R.string.need_sign_in));
        } else {
            this.busyIndicator.setVisibility(View.VISIBLE);
            // The lambda hands the loader this activity and the continuation c; the scope
            // parameter s is ignored.
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> NotificationsLoader.INSTANCE.load(this, c));
        }
    }

    /**
     * Sets the text and reveals the view, leaving the busy indicator as it is.
     */
    public final void showStatus(final String message) {
        this.statusView.setText(message);
        this.statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Cancels every coroutine in the scope before teardown, so a pending load is cancelled
        // instead of continuing after the activity is gone.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }
}
