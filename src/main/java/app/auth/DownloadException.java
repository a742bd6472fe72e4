/*
 * IOException whose constructor rejects a null message through a Kotlin null check.
 */
package app.auth;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadException extends IOException { public DownloadException(int code, String message) { super(message); Intrinsics.checkNotNullParameter(message, "message"); } }
