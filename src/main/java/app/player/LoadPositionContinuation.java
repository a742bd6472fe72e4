/*
 * Continuation for the activity's suspending loadPosition. Each resume stores the incoming value
 * in result and calls loadPosition again with this object. The public label and savedState fields
 * carry state across the suspension.
 */
package app.player;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import ru.ralbenix.rutube.player.PlayerActivity;

@DebugMetadata(c = "ru.ralbenix.rutube.player.PlayerActivity", f = "PlayerActivity.kt", l = {706}, m = "loadPosition")
public final class LoadPositionContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public Object savedState;
    public final PlayerActivity activity;

    public LoadPositionContinuation(PlayerActivity activity, Continuation<? super LoadPositionContinuation> completion) {
        super((Continuation) completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label before re-entering, which marks this object as a resumed
        // continuation rather than a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.activity.loadPosition(this);
    }
}
