package ru.ralbenix.rutube.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import e.b.a.a.m2.g0;

import g.a.q1.n;
import g.a.x;

import app.auth.AuthService;
import app.ui.NotificationsLoader;
import app.ui.ThemedActivity;

import ru.ralbenix.rutube.R;

/**
 * Screen listing notifications; loading starts only when a saved session token exists.
 */
public final class NotificationsActivity extends ThemedActivity {
    public final x scope = g0.a(n.b.plus(g0.b(null, 1, null)));
    public ListView list;
    public ProgressBar busyIndicator;
    public TextView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_list);

        AuthService auth = AuthService.INSTANCE;
        // Restored before hasToken below, so a saved sign-in counts without logging in again.
        auth.loadSavedSession(this);
        ((TextView) this.findViewById(R.id.list_title)).setText(R.string.notifications);

        this.list = (ListView) this.findViewById(R.id.list_items);
        this.busyIndicator = (ProgressBar) this.findViewById(R.id.list_busy);
        this.statusView = (TextView) this.findViewById(R.id.list_status);

        // Without a token no load is launched; the sign-in prompt shows in the status view
        // instead.
        if (!auth.hasToken()) {
            this.showStatus(this.getString(R.string.need_sign_in));
        } else {
            // The indicator is made visible before the loader is launched.
            this.busyIndicator.setVisibility(View.VISIBLE);
            g0.g0(this.scope, null, null, new NotificationsLoader(this, null), 3, null);
        }
    }

    public final void showStatus(final String message) {
        this.statusView.setText(message);
        this.statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        g0.i(this.scope, null, 1);
        super.onDestroy();
    }
}
