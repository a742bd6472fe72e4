/*
 * Shows one of the user's video lists, selected by the "kind" intent extra: "history", "later", or
 * anything else, which is treated as liked. After restoring the session it picks the title from
 * kind, looks up the shared list layout views, and binds a FeedAdapter whose video taps open
 * PlayerActivity. Without a token it shows a sign-in message; with one it shows the busy indicator
 * and launches VideoListLoadCoroutine in the activity's main-thread scope, which onDestroy
 * cancels. kind, the adapter and the views are public fields, and every helper receives this
 * activity.
 */
package ru.ralbenix.rutube.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.auth.AuthService;
import app.model.Video;
import app.ui.FeedAdapter;
import app.ui.ThemedActivity;
import app.ui.VideoListItemClickListener;
import app.ui.VideoListLoadCoroutine;
import app.ui.VideoListWidthUpdater;

import ru.ralbenix.rutube.R;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class VideoListActivity extends ThemedActivity {
    /**
     * onCreate overwrites this default with the extra's value, which may be a string outside the
     * three known kinds.
     */
    public String kind = "liked";
    public FeedAdapter adapter;
    public ListView list;
    public TextView statusView;
    public ProgressBar busyIndicator;
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(SupervisorKt.SupervisorJob(null)));

    public static final int INITIAL_VALUE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_list);
        // Runs before the hasToken check further down, which depends on the restored session.
        AuthService.INSTANCE.loadSavedSession(this);

        String kindVar = this.getIntent().getStringExtra("kind");
        // A missing extra falls back to the liked list.
        if (kindVar == null) {
            kindVar = "liked";
        }

        this.kind = kindVar;
        TextView title = (TextView) this.findViewById(R.id.list_title);
        // areEqual is a null-safe equality test. Examples: "history" gives mine_history, "later"
        // gives mine_watch_later, and "liked" or any unknown value such as "foo" gives mine_liked.
        title.setText(this.getString(Intrinsics.areEqual(this.kind, "history") ? R.string.mine_history : (Intrinsics.areEqual(this.kind, "later") ? R.string.mine_watch_later : R.string.mine_liked)));

        this.list = (ListView) this.findViewById(R.id.list_items);
        this.busyIndicator = (ProgressBar) this.findViewById(R.id.list_busy);
        this.statusView = (TextView) this.findViewById(R.id.list_status);
        // The adapter is stored in a field so the helpers given this activity can reach it.
        FeedAdapter feedAdapter = new FeedAdapter(this);
        this.adapter = feedAdapter;

        // Opens the player for the tapped video.
        final class OpenVideo extends Lambda implements Function1 {
            public OpenVideo() {
                super(1);
            }

            @Override
            public Object invoke(Object item) {
                Video video = (Video) item;
                Activity activity = VideoListActivity.this;
                activity.startActivity(PlayerActivity.createIntent(activity, video.id, video.title));
                return Unit.INSTANCE;
            }
        }
        // The callback is set before the adapter is bound to the list.
        feedAdapter.onVideoClick = new OpenVideo();

        this.list.setAdapter(feedAdapter);
        // Queued to run after onCreate returns, once the list has had a chance to be laid out and
        // its width can be read.
        this.list.post(new VideoListWidthUpdater(this));
        this.list.setOnItemClickListener(new VideoListItemClickListener(this));

        // Without a token no load starts and the status view explains why.
        if (!AuthService.INSTANCE.hasToken()) {
            String message = this.getString(R.string.need_sign_in);
            this.showStatus(message);
        } else {
            this.busyIndicator.setVisibility(View.VISIBLE);
            // Launched last, after every view and the adapter are assigned, because the coroutine
            // receives this activity.
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VideoListLoadCoroutine(this));
        }

    }

    /**
     * Sets the message and makes the status view visible, without touching the busy indicator.
     */
    public final void showStatus(final String message) {
        this.statusView.setText(message);
        this.statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Cancels the scope so the list load is cancelled instead of continuing after the activity
        // is destroyed.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }
}
