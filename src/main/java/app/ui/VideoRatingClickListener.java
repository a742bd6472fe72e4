package app.ui;

import android.view.View;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import app.auth.AuthService;

public final class VideoRatingClickListener implements View.OnClickListener {
    public final ShortsView owner;

    public VideoRatingClickListener(ShortsView view) {
        this.owner = view;
    }

    @Override
    public final void onClick(View view) {
        ShortsView shortsView = this.owner;
        int i = ShortsView.START_INDEX;
        Intrinsics.checkNotNullParameter(shortsView, "this$0");
        // getOrNull returns null for an empty list or an out-of-range position, and the click is
        // then ignored.
        ShortsItem shortItem = (ShortsItem) CollectionsKt.getOrNull(shortsView.items, shortsView.position);
        if (shortItem != null) {
            if (!AuthService.INSTANCE.hasToken()) {
                shortsView.showToast("Войдите в аккаунт, чтобы оценивать ролики");
            } else {
                // The count and like state are read at click time and passed to the task as they
                // are at this moment.
                int count = shortsView.showCount;
                boolean isLike = Intrinsics.areEqual(shortsView.reaction, "like");
                BuildersKt.launch(shortsView.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ShortsLikeCoroutine(isLike, shortsView, shortItem, count));
            }
        }
    }
}
