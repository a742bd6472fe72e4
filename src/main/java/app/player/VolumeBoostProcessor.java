package app.player;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

/**
 * Changes only the sample values. The format from onConfigure and the byte count pass through unchanged.
 */
public final class VolumeBoostProcessor extends BaseAudioProcessor {
    // Scales each 16-bit sample by the gain, clamped to the short range
    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        // Gain is read once per buffer, so a new value takes effect from the next buffer.
        float gain = VolumeController.gain;
        int bytesToProcess = limit - position;
        ByteBuffer outputBuffer = this.replaceOutputBuffer(bytesToProcess);

        // Steps of 2 bytes match the 16-bit check in onConfigure. A sample of 20000 at gain 2.0 gives 40000
        // and clamps to 32767.
        for (int i = position; i < limit; i += 2) {
            int sample = inputBuffer.getShort(i);
            // The cast truncates toward zero.
            int boosted = (int) ((float) sample * gain);
            short clamped = (short) (boosted > 32767 ? 32767 : (boosted < -32768 ? -32768 : boosted));
            outputBuffer.putShort(clamped);
        }

        ((Buffer) inputBuffer).position(limit);
        ((Buffer) outputBuffer).flip();
    }

    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat) throws AudioProcessor.UnhandledAudioFormatException {
        // Only 16-bit samples are handled
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new AudioProcessor.UnhandledAudioFormatException(inputAudioFormat);
        } else {
            Log.d("RuTube/Player", "Усиление звука ×" + VolumeController.gain + ": " + inputAudioFormat.channelCount + "ch "
                    + inputAudioFormat.sampleRate + "Hz");
            return inputAudioFormat;
        }
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }
}
