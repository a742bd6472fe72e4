/*
 * Passes the card held by this listener to the adapter's promo callback on click. Unlike
 * CommentRowClickListener, it stores the card directly rather than a row.
 */
package app.ui;

import android.view.View;

import app.model.Card;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PlaylistItemClickListener2 implements android.view.View.OnClickListener {
    public final FeedAdapter screen;
    public final Card item;

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(screen, "this$0");
        // A null card makes this check throw before the callback is read.
        Intrinsics.checkNotNullParameter(item, "$item");
        Function1<? super Card, Unit> onPromoClick = screen.onPromoClick;
        if (onPromoClick != null) {
            onPromoClick.invoke(item);
        }
    }

    public PlaylistItemClickListener2(FeedAdapter screen, Card item) {
        this.screen = screen;
        this.item = item;
    }
}
