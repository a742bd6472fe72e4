/*
 * Helpers for choosing playback. isLiveStream and pickVideoUrl read the video JSON through
 * JsonHelper, so null objects and absent keys lead to false or null instead of an exception.
 * detectMaxResolution maps the highest AVC Main or High level offered by any decoder to a
 * resolution cap.
 */
package app.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import app.auth.JsonHelper;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StreamUtils {
    public static final boolean isLiveStream(JSONObject json) {
        String streamType = JsonHelper.INSTANCE.optString(json, "stream_type", null);
        // Case is ignored and a null type matches neither name, so the check falls to
        // live_streams.hls, where any non-empty array counts as live.
        if(StringsKt.equals("broadcast", streamType, true) || StringsKt.equals("stream_push", streamType, true)) {
            return true;
        }
        JSONObject liveStreams = JsonHelper.INSTANCE.optJSONObject(json, "live_streams");
        JSONArray hls = JsonHelper.INSTANCE.optJSONArray(liveStreams, "hls");
        return hls != null && hls.length() > 0;
    }

    public static final int detectMaxResolution() {
        int maxLevel = 0;
        try {
            int count = MediaCodecList.getCodecCount();
            for(int i = 0; i < count; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                // Only decoders count, since the cap concerns playback.
                if(info.isEncoder()) {
                    continue;
                }

                boolean supportsAvc = false;
                for(String type : info.getSupportedTypes()) {
                    if(StringsKt.equals(type, "video/avc", true)) {
                        supportsAvc = true;
                        break;
                    }
                }
                if(!supportsAvc) {
                    continue;
                }

                MediaCodecInfo.CodecProfileLevel[] levels = info.getCapabilitiesForType("video/avc").profileLevels;
                for(MediaCodecInfo.CodecProfileLevel level : levels) {
                    // Decoders offering only other profiles leave maxLevel at 0 and give 360.
                    if(level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain || level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                        if(level.level > maxLevel) {
                            maxLevel = level.level;
                        }
                    }
                }
            }
        } catch(Exception e) {
            // A failure partway keeps the maximum found so far, so the result can still exceed
            // 360.
            Log.e("RuTube/Player", "Не удалось спросить декодер: " + e);
        }
        int maxRes;
        // AVCLevel constants grow with the level, so >= orders them. Example: Main at level 3.1
        // plus High at level 4 gives 1080; a best of level 3 gives 480.
        if(maxLevel >= MediaCodecInfo.CodecProfileLevel.AVCLevel4) {
            maxRes = 1080;
        } else if(maxLevel >= MediaCodecInfo.CodecProfileLevel.AVCLevel31) {
            maxRes = 720;
        } else if(maxLevel >= MediaCodecInfo.CodecProfileLevel.AVCLevel3) {
            maxRes = 480;
        } else {
            maxRes = 360;
        }
        Log.d("RuTube/Player", "Потолок декодера: " + maxRes + "p");
        return maxRes;
    }

    public static final String pickVideoUrl(JSONObject data) {
        // Preference order: video_balancer.m3u8, then video_balancer.default, then the first
        // live_streams.hls entry with a url; empty strings are skipped at each step.
        String balancerUrl = JsonHelper.INSTANCE.optString(JsonHelper.INSTANCE.optJSONObject(data, "video_balancer"), "m3u8", null);
        if(balancerUrl == null || balancerUrl.length() == 0) {
            JSONObject balancer = JsonHelper.INSTANCE.optJSONObject(data, "video_balancer");
            String defaultUrl = JsonHelper.INSTANCE.optString(balancer, "default", null);
            if(defaultUrl != null && defaultUrl.length() != 0) {
                return defaultUrl;
            }
        } else {
            return balancerUrl;
        }

        JSONObject liveStreams = JsonHelper.INSTANCE.optJSONObject(data, "live_streams");
        JSONArray hls = JsonHelper.INSTANCE.optJSONArray(liveStreams, "hls");
        if(hls != null) {
            int count = hls.length();
            // Entries that are not objects or lack a url are skipped.
            for(int i = 0; i < count; i++) {
                JSONObject stream = hls.optJSONObject(i);
                String url = JsonHelper.INSTANCE.optString(stream, "url", null);
                if(url != null && url.length() != 0) {
                    return url;
                }
            }
        }
        // Null when no source gives a non-empty URL.
        return null;
    }
}
