/*
 * Holds the suspended state of SubscriptionsView.refreshChannelProfile so it can be resumed. On
 * resume it stores the result, sets the top bit of label, and re-enters refreshChannelProfile with
 * null as the first argument and itself as the continuation.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/* compiled from: SubscriptionsView.kt */
@DebugMetadata(c = "ru.ralbenix.rutube.ui.SubscriptionsView", f = "SubscriptionsView.kt", l = {459}, m = "loadSubscribers")
public final class LoadSubscribersContinuation extends ContinuationImpl {
    // L$0 through L$2 keep the values the suspending method saves between suspensions.
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public int label;
    public final SubscriptionsView owner;
    public Object result;

    public LoadSubscribersContinuation(SubscriptionsView owner2, Continuation<? super LoadSubscribersContinuation> $completion) {
        super((Continuation) $completion);
        this.owner = owner2;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit marks a resume, so the method continues from the state saved in label
        // instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return this.owner.refreshChannelProfile(null, this);
    }
}
