/*
 * Search screen. It looks up the input field, result list, busy indicator and status view, and
 * binds a FeedAdapter to the list. A video tap inside the adapter opens PlayerActivity with that
 * video's id and title. List item clicks, editor actions and a deferred width update are handed to
 * helper classes that each receive this activity. The main-thread coroutine scope belongs to the
 * activity and is cancelled in onDestroy; onCreate itself launches nothing into it.
 */
package ru.ralbenix.rutube.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.model.Video;
import app.ui.FeedAdapter;
import app.ui.SearchEditorActionListener;
import app.ui.SearchItemClickListener;
import app.ui.SearchWidthUpdater;
import app.ui.ThemedActivity;

import ru.ralbenix.rutube.R;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class SearchActivity extends ThemedActivity {
    public EditText inputField;
    public ListView resultList;
    public ProgressBar busyIndicator;
    public TextView statusView;
    public FeedAdapter adapter;
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope, and the main
     * dispatcher keeps children on the UI thread.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(SupervisorKt.SupervisorJob(null)));
    public static final int INITIAL_VALUE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search);
        View view = this.findViewById(R.id.search_input);
        this.inputField = (EditText) view;
        view = this.findViewById(R.id.search_results);
        this.resultList = (ListView) view;
        view = this.findViewById(R.id.search_busy);
        this.busyIndicator = (ProgressBar) view;
        view = this.findViewById(R.id.search_status);
        this.statusView = (TextView) view;
        // The adapter is kept in a field as well as bound to the list, so the helpers given this
        // activity can reach it.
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
                Activity activity = SearchActivity.this;
                activity.startActivity(PlayerActivity.createIntent(activity, video.id, video.title));
                // A Kotlin Function1 must return a value, so Unit is returned.
                return Unit.INSTANCE;
            }
        }
        // The callback is set before the adapter is bound to the list, so it is present before any
        // row can be tapped.
        feedAdapter.onVideoClick = new OpenVideo();

        this.resultList.setAdapter(feedAdapter);
        // post queues the updater on the UI thread to run after onCreate returns, which gives
        // layout a chance to run before the list's width is read.
        this.resultList.post(new SearchWidthUpdater(this));
        this.resultList.setOnItemClickListener(new SearchItemClickListener(this));
        this.inputField.setOnEditorActionListener(new SearchEditorActionListener(this));
    }

    @Override
    public void onDestroy() {
        // Cancels all work in the scope so nothing started from this screen outlives it.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }
}
