package app.ui;

import android.view.View;

import e.b.a.a.m2.g0;

import kotlin.collections.CollectionsKt;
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
        ShortsView.ShortItem shortItem = (ShortsView.ShortItem) CollectionsKt.getOrNull(shortsView.items, shortsView.position);
        if (shortItem != null) {
            if (!AuthService.INSTANCE.hasToken()) {
                shortsView.showToast("Войдите в аккаунт, чтобы оценивать ролики");
            } else {
                // The count and like state are read at click time and passed to the task as they
                // are at this moment.
                int count = shortsView.showCount;
                boolean isLike = Intrinsics.areEqual(shortsView.reaction, "like");
                g0.g0(shortsView.scope, null, null, new ShortsLikeCoroutine(isLike, shortsView, shortItem, count, null), 3, null);
            }
        }
    }
}
