/*
 * Holds the suspended state of SubscriptionsView.loadChannelVideos so that the method can be
 * re-entered when an awaited call completes. On resume it stores the result, sets the top bit of
 * label, and calls loadChannelVideos again with itself as the continuation and null as the first
 * argument.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/* compiled from: SubscriptionsView.kt */
@DebugMetadata(c = "ru.ralbenix.rutube.ui.SubscriptionsView", f = "SubscriptionsView.kt", l = {353}, m = "loadChannelVideos")
public final class LoadChannelVideosContinuation extends ContinuationImpl {
    // L$0 through L$3 keep whatever values loadChannelVideos saves across a suspension.
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public int label;
    public final SubscriptionsView owner;
    public Object result;

    public LoadChannelVideosContinuation(SubscriptionsView owner2, Continuation<? super LoadChannelVideosContinuation> $completion) {
        super((Continuation) $completion);
        this.owner = owner2;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // Setting the sign bit marks this continuation as already started, letting the method tell
        // a resume apart from a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.owner.loadChannelVideos(null, this);
    }
}
