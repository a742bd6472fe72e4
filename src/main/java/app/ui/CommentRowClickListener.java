/*
 * Forwards a click on a promo row to the adapter's promo callback, passing the card stored in that
 * row.
 */
package app.ui;

import android.view.View;

import app.model.Card;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CommentRowClickListener implements android.view.View.OnClickListener {
    public final FeedAdapter screen;
    public final FeedAdapter.RowItem.PromoRow row;

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(screen, "this$0");
        // Only the row is null-checked. The card inside it is passed on as it is.
        Intrinsics.checkNotNullParameter(row, "$row");
        Function1<? super Card, Unit> onPromoClick = screen.onPromoClick;
        // The callback is read at click time. If it is unset, nothing happens.
        if (onPromoClick != null) {
            onPromoClick.invoke(row.item);
        }
    }

    public CommentRowClickListener(FeedAdapter screen, FeedAdapter.RowItem.PromoRow row) {
        this.screen = screen;
        this.row = row;
    }
}
