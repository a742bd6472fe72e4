/*
 * Builds the headers sent with API requests: a fixed client version, a user agent naming the
 * device's manufacturer and model, JSON accept headers, and two device ids created once and kept
 * in preferences so they stay the same across runs. prefs must be assigned before addHeaders or
 * getOrCreateId is called, or an IllegalStateException is thrown.
 */
package app.auth;

import android.content.SharedPreferences;
import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Request;

public final class RutubeHeaders {
    /**
     * Set from outside this class; getOrCreateId fails while it is null.
     */
    public static SharedPreferences prefs;

    public static final Request.Builder addHeaders(Request.Builder builder, String authToken, String visitorId) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        builder.header("User-Agent", userAgent());
        builder.header("x-client-version", "31.13.0");
        builder.header("x-device-Id", getOrCreateId("device_id", UuidSupplier.INSTANCE));
        builder.header("x-appmetrica-device-id", getOrCreateId("metrica_device_id", DeviceIdSupplier.INSTANCE));
        builder.header("Accept", "application/json");
        builder.header("Accept-Charset", "UTF-8");
        // The visitor id is sent only together with a non-empty token.
        if(authToken != null && authToken.length() != 0) {
            builder.header("Authorization", "Bearer " + authToken);
            if(visitorId != null && visitorId.length() != 0) {
                builder.header("visitorid", visitorId);
            }
        }
        return builder;
    }

    public static final String userAgent() {
        return "RutubeBlackAndroid(" + Build.MANUFACTURER + ' ' + Build.MODEL + ")-31.13.0-android";
    }

    public static final String getOrCreateId(String key, Function0<String> generator) {
        SharedPreferences prefs = RutubeHeaders.prefs;
        if(prefs == null) {
            throw new IllegalStateException("RutubeHeaders.init не вызван");
        }
        String value = prefs.getString(key, null);
        // An empty stored value counts as missing; apply writes asynchronously, so the new id is
        // returned at once.
        if(value == null || value.length() == 0) {
            value = generator.invoke();
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }

    public static final String withClientParam(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        if(StringsKt.contains(url, "client=", false)) {
            return url;
        }
        // Example: "a/b" becomes "a/b?client=android" and "a/b?x=1" becomes
        // "a/b?x=1&client=android"; any URL already containing "client=" anywhere is returned
        // unchanged.
        return url + (StringsKt.contains(url, "?", false) ? "&" : "?") + "client=android";
    }
}
