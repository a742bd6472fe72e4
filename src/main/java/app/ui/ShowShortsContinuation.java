/*
 * Holds the suspended state that SubscriptionsView.loadShorts saves across suspensions. On resume
 * it stores the result, sets the top bit of label, and re-enters loadShorts with null and itself
 * as the continuation.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/* compiled from: SubscriptionsView.kt */
@DebugMetadata(c = "ru.ralbenix.rutube.ui.SubscriptionsView", f = "SubscriptionsView.kt", l = {477}, m = "showShorts")
public final class ShowShortsContinuation extends ContinuationImpl {
    // L$0 and L$1 keep the values loadShorts saves between suspensions.
    public Object L$0;
    public Object L$1;
    public int label;
    public final SubscriptionsView owner;
    public Object result;

    public ShowShortsContinuation(SubscriptionsView owner2, Continuation<? super ShowShortsContinuation> $completion) {
        super((Continuation) $completion);
        this.owner = owner2;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit tells loadShorts this is a resume, so it continues from the state saved in
        // label.
        this.label |= Integer.MIN_VALUE;
        return this.owner.loadShorts(null, this);
    }
}
