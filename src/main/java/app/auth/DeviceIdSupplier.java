package app.auth;

import java.util.Random;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Produces a random 19-digit numeric id.
public final class DeviceIdSupplier extends Lambda<String> implements Function0<String> { public static final DeviceIdSupplier INSTANCE; static { INSTANCE = new DeviceIdSupplier(); } public DeviceIdSupplier() { super(0); } @Override public final String invoke() { return String.valueOf((new Random().nextLong() & 0x7fffffffffffffffL) % 9000000000000000000L + 1000000000000000000L); } }
