/*
 * Starts a search from the search screen's input field when the keyboard submits. If the trimmed
 * query is not empty, it clears the result list, hides the status text, shows the progress bar,
 * and launches SearchLoader.search in the activity's scope. The return value tells the framework
 * whether the action was consumed.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import ru.ralbenix.rutube.ui.SearchActivity;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final SearchActivity activity;

    public SearchEditorActionListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean blank;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        boolean submit = false;
        // The SEARCH and DONE IME actions, or the Enter key, count as a submit. The key event may
        // be null for IME actions.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || !(keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            submit = true;
        }
        if (submit) {
            EditText editText = activity.inputField;
            if (editText != null) {
                // Whitespace-only input trims to empty, e.g. "  " gives length 0; then nothing is
                // loaded, though the action is still reported as handled.
                String query = StringsKt.trim(editText.getText().toString()).toString();
                if (query.length() == 0) {
                    blank = true;
                } else {
                    blank = false;
                }
                if (!blank) {
                    FeedAdapter feedAdapter = activity.adapter;
                    if (feedAdapter != null) {
                        // Old rows are cleared before the new request starts, so the list is empty
                        // while the new query loads.
                        feedAdapter.clearRows();
                        TextView statusView = activity.statusView;
                        if (statusView != null) {
                            statusView.setVisibility(View.GONE);
                            ProgressBar progressBar = activity.busyIndicator;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                // The lambda captures the activity and the trimmed query, and
                                // SearchLoader.search receives the coroutine's continuation c.
                                BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> SearchLoader.INSTANCE.search(activity, query, c));
                            } else {
                                // The input, adapter, status and busy views must all be set up
                                // before the listener fires; a missing one throws an
                                // uninitialized-property exception naming it.
                                Intrinsics.throwUninitializedPropertyAccessException("busy");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("status");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("adapter");
                        throw null;
                    }
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("input");
                throw null;
            }
        }
        // Returning true for every submit, including one with a blank query, consumes the action
        // so the keyboard skips its default handling. Other actions return false and pass through.
        return submit;
    }
}
