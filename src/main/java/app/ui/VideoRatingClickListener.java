/*
 * Handles the like button for the short currently shown in a ShortsView. Signed-out users get a
 * toast asking them to sign in. For signed-in users, a ShortsLikeCoroutine is launched in the
 * view's scope with the item, the current count, and whether the current reaction is a like.
 */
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

    public VideoRatingClickListener(ShortsView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        // getOrNull turns an out-of-range position, e.g. position 0 in an empty list, into a
        // silent no-op instead of an IndexOutOfBoundsException.
        ShortsItem shortItem = (ShortsItem) CollectionsKt.getOrNull(owner.items, owner.position);
        if (shortItem != null) {
            if (!AuthService.INSTANCE.hasToken()) {
                owner.showToast("Войдите в аккаунт, чтобы оценивать ролики");
            } else {
                // The count and reaction are read now, so the coroutine works from the values at
                // click time.
                int count = owner.showCount;
                boolean isLike = Intrinsics.areEqual(owner.reaction, "like");
                BuildersKt.launch(owner.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ShortsLikeCoroutine(isLike, owner, shortItem, count));
            }
        }
    }
}
