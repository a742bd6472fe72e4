/*
 * Null-tolerant readers over org.json objects: each returns the default, or null, when the object
 * is null, the key is absent or holds JSON null, instead of throwing. optString turns non-string
 * values into text with toString, and optNonEmptyString also maps empty text to null. optInt
 * truncates numbers with intValue and parses strings, falling back to the default when parsing
 * fails. optBoolean accepts booleans, numbers that are non-zero, or text equal to "true" in any
 * case.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Examples: optInt gives 4 for the number 4.5 but the default for the text "4.5", and 42 for "42";
 * optBoolean gives true for 2 and false, not the default, for "yes".
 */
public final class JsonHelper { public static final JsonHelper INSTANCE = new JsonHelper(); public static final String optNonEmptyString(JSONObject json, String key) { String t; label0: { JsonHelper jsonHelper = INSTANCE; Intrinsics.checkNotNullParameter(key, "key"); t = jsonHelper.optString(json, key, null); if(t != null) { if(t.length() > 0) { break label0; } } t = null; } return t; } public static final JSONArray optJSONArray(JSONObject json, String key) { Intrinsics.checkNotNullParameter(key, "key"); return json == null ? null : json.optJSONArray(key); } public static final boolean optBoolean(JSONObject json, String key, boolean defaultValue) { Intrinsics.checkNotNullParameter(key, "key"); if(json == null) { return defaultValue; } if(json.isNull(key)) { return defaultValue; } Object object = json.opt(key); if(object == null) { return defaultValue; } if(object instanceof Boolean) { return (boolean) ((Boolean)object); } if(object instanceof Number) { return ((Number)object).intValue() != 0; } if(!(object instanceof String)) { return defaultValue; } return StringsKt.equals(((String)object), "true", true); } public static final int optInt(JSONObject json, String key, int defaultValue) { Intrinsics.checkNotNullParameter(key, "key"); if(json == null) { return defaultValue; } if(json.isNull(key)) { return defaultValue; } Object object = json.opt(key); if(object == null) { return defaultValue; } if((object instanceof Number)) { return ((Number)object).intValue(); } Integer parsed = object instanceof String ? StringsKt.toIntOrNull(((String)object)) : null; if(parsed == null) { return defaultValue; } return (int)parsed; } public static final JSONObject optJSONObject(JSONObject json, String key) { Intrinsics.checkNotNullParameter(key, "key"); return json == null ? null : json.optJSONObject(key); } public static final JSONObject optJSONObjectAt(JSONArray array, int index) { return array == null ? null : array.optJSONObject(index); } public static final String optString(JSONObject json, String key, String defaultValue) { Intrinsics.checkNotNullParameter(key, "key"); if(json == null) { return defaultValue; } if(json.isNull(key)) { return defaultValue; } Object object = json.opt(key); if(object == null) { return defaultValue; } return object instanceof String ? ((String)object) : object.toString(); } }
