package app.ui;

import android.view.KeyEvent;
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

    public SearchEditorActionListener(SearchActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean z;
        SearchActivity activity2 = this.activity;
        int i2 = SearchActivity.INITIAL_VALUE;
        Intrinsics.checkNotNullParameter(activity2, "this$0");
        boolean z2 = false;
        // IME actions 3 (SEARCH) and 6 (DONE), or the Enter key (66), count as a submit. The key
        // event may be null for IME actions.
        if (i == 3 || i == 6 || !(keyEvent == null || keyEvent.getKeyCode() != 66)) {
            z2 = true;
        }
        if (z2) {
            EditText editText = activity2.inputField;
            if (editText != null) {
                String obj = StringsKt.trim(editText.getText().toString()).toString();
                // A blank query after trimming starts nothing, but the action is still reported as
                // handled.
                if (obj.length() == 0) {
                    z = true;
                } else {
                    z = false;
                }
                if (!z) {
                    FeedAdapter feedAdapter = activity2.adapter;
                    if (feedAdapter != null) {
                        // Old rows are cleared first so new results are not appended to the
                        // previous search.
                        feedAdapter.clearRows();
                        TextView textView2 = activity2.statusView;
                        if (textView2 != null) {
                            // Status is set to GONE and the progress bar to VISIBLE before the
                            // search task is created.
                            textView2.setVisibility(8);
                            ProgressBar progressBar = activity2.busyIndicator;
                            if (progressBar != null) {
                                progressBar.setVisibility(0);
                                BuildersKt.launch(activity2.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> SearchLoader.INSTANCE.search(activity2, obj, c));
                            } else {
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
        // True consumes the editor action. Other actions return false and keep their default
        // handling.
        return z2;
    }
}
