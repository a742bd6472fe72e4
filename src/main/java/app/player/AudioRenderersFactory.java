package app.player;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

/**
 * Builds the player's audio sink with VolumeBoostProcessor in its processor chain, so that
 * VolumeController's gain is applied to every 16-bit buffer that is played.
 */
public final class AudioRenderersFactory extends DefaultRenderersFactory {
    public AudioRenderersFactory(Context context) {
        super(context);
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        return new DefaultAudioSink(
                AudioCapabilities.getCapabilities(context),
                new DefaultAudioSink.DefaultAudioProcessorChain(new VolumeBoostProcessor()),
                enableFloatOutput,
                enableAudioTrackPlaybackParams,
                enableOffload ? DefaultAudioSink.OFFLOAD_MODE_ENABLED_GAPLESS_REQUIRED
                        : DefaultAudioSink.OFFLOAD_MODE_DISABLED);
    }
}
