/*
 * Scroll listener that starts loading the next page through LoadMoreCommentsJob once the end of
 * the list comes into view. It shares state with the activity: isLoadingMore stops a second
 * request from starting, and nextCursor holds the page token to fetch.
 */
package app.player;

import android.widget.AbsListView;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class InfiniteScrollListener implements AbsListView.OnScrollListener {
    public final PlayerActivity activity;

    public InfiniteScrollListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Near the end of the list: fetch the next page once
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
            // With 20 items, first visible 15 and 4 visible, 15 + 4 = 19 reaches 20 - 1, so the
            // next-to-last row already triggers loading.
            String cursor = activity.nextCursor;
            if (!activity.isLoadingMore) {
                if (!(cursor == null || cursor.length() == 0)) {
                    activity.isLoadingMore = true;
                    // Cleared before the launch so later scroll events cannot start the same page
                    // again, while the job gets the copy taken above. Nothing here resets
                    // isLoadingMore.
                    activity.nextCursor = null;
                    BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new LoadMoreCommentsJob(activity, cursor).loadMore(c));
                }
            }
        }
    }
}
