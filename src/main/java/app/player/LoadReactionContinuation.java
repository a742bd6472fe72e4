/*
 * Continuation for the activity's suspending loadReaction. Each resume stores the incoming value
 * in result and calls loadReaction again with this object. The public label and its three saved
 * fields carry state across the suspension.
 */
package app.player;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import ru.ralbenix.rutube.player.PlayerActivity;

@DebugMetadata(c = "ru.ralbenix.rutube.player.PlayerActivity", f = "PlayerActivity.kt", l = {675}, m = "loadReaction")
public final class LoadReactionContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public Object savedPlayer;
    public Object savedSecond;
    public Object savedThird;
    public final PlayerActivity activity;

    public LoadReactionContinuation(PlayerActivity activity, Continuation<? super LoadReactionContinuation> completion) {
        super((Continuation) completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label before re-entering, which marks this object as a resumed
        // continuation rather than a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.activity.loadReaction(this);
    }
}
