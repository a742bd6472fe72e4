package app.player;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import ru.ralbenix.rutube.player.PlayerActivity;

/**
 * Resume frame for PlayerActivity.loadVotes. The sign bit set on label tells the callee to
 * continue from this saved state.
 */
@DebugMetadata(c = "ru.ralbenix.rutube.player.PlayerActivity", f = "PlayerActivity.kt", l = {652}, m = "loadVotes") public final class LoadVotesContinuation extends ContinuationImpl { public Object L$0; public int label; public Object result; public final PlayerActivity this$0; public LoadVotesContinuation(PlayerActivity activity, Continuation<? super LoadVotesContinuation> continuation) { super((Continuation) continuation); this.this$0 = activity; } @Override public final Object invokeSuspend(Object o) { this.result = o; this.label |= Integer.MIN_VALUE; return this.this$0.loadVotes(this); } }
