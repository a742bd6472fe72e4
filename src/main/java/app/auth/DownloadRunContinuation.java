/*
 * Resume frame for a suspending DownloadService call. invokeSuspend stores the incoming result,
 * sets the sign bit of label, and re-enters downloadVideo with null arguments and zero while
 * passing itself.
 */
package app.auth;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import ru.ralbenix.rutube.net.DownloadService;

/**
 * The set sign bit tells downloadVideo to continue from the state saved here rather than start
 * fresh.
 */
@DebugMetadata(c = "ru.ralbenix.rutube.net.DownloadService", f = "DownloadService.kt", l = {146, 146, 146}, m = "run") public final class DownloadRunContinuation extends ContinuationImpl { public Object L$0; public int label; public Object result; public final DownloadService this$0; public DownloadRunContinuation(DownloadService service, Continuation<? super DownloadRunContinuation> continuation) { super((Continuation) continuation); this.this$0 = service; } @Override public final Object invokeSuspend(Object o) { this.result = o; this.label |= Integer.MIN_VALUE; return this.this$0.downloadVideo(null, null, 0, this); } }
