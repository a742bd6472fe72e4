package app.player;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Changes only the sample values. The format from h and the byte count pass through unchanged.
 */
public final class VolumeBoostProcessor extends e.b.a.a.b2.w {
    // Scales each 16-bit sample by the gain, clamped to the short range
    @Override
    public void f(ByteBuffer inputBuffer) {
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        // Gain is read once per buffer, so a new value takes effect from the next buffer.
        float gain = VolumeController.gain;
        int bytesToProcess = limit - position;
        ByteBuffer outputBuffer = this.l(bytesToProcess);

        // Steps of 2 bytes match the 16-bit check in h. A sample of 20000 at gain 2.0 gives 40000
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
    public e.b.a.a.b2.q.a h(e.b.a.a.b2.q.a inputAudioFormat) throws e.b.a.a.b2.q.b {
        // Only 16-bit samples are handled
        if (inputAudioFormat.c != 2) {
            throw new e.b.a.a.b2.q.b(inputAudioFormat);
        } else {
            Log.d("RuTube/Player", "Усиление звука ×" + VolumeController.gain + ": " + inputAudioFormat.b + "ch "
                    + inputAudioFormat.a_4 + "Hz");
            return inputAudioFormat;
        }
    }

    @Override
    public boolean b() {
        return super.b();
    }
}
