/*
 * Kotlin no-argument function giving a fresh random UUID string on each call; its shared INSTANCE
 * generates the persisted "device_id" in RutubeHeaders.
 */
package app.auth;

import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UuidSupplier extends Lambda<String> implements Function0<String> { public static final UuidSupplier INSTANCE; static { INSTANCE = new UuidSupplier(); } public UuidSupplier() { super(0); } @Override public final String invoke() { String s = UUID.randomUUID().toString(); Intrinsics.checkNotNullExpressionValue(s, "randomUUID().toString()"); return s; } }
