package app.auth;

import kotlin.ResultKt;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import ru.ralbenix.rutube.net.DownloadService;

/**
 * Coroutine body that ends the download service. stopForeground(false) leaves foreground state but
 * keeps the notification shown, and stopSelf then stops the service. The throwOnFailure call on the
 * incoming result runs before either.
 */
@DebugMetadata(c = "ru.ralbenix.rutube.net.DownloadService$run$3", f = "DownloadService.kt", l = {}, m = "invokeSuspend") public final class StopServiceAction extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> { public final DownloadService this$0; public StopServiceAction(DownloadService service, Continuation<? super StopServiceAction> continuation) { super(2, (Continuation) continuation); this.this$0 = service; } @Override public final Continuation<Unit> create(Object obj, Continuation<?> continuation) { return (Continuation<Unit>) (Continuation) new StopServiceAction(this.this$0, (Continuation) continuation); } @Override public final Object invoke(CoroutineScope obj, Continuation<? super Unit> obj2) { return ((StopServiceAction) (Continuation) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE); } @Override public final Object invokeSuspend(Object $result) { ResultKt.throwOnFailure($result); this.this$0.stopForeground(false); this.this$0.stopSelf(); return Unit.INSTANCE; } }
