/*
 * Stand-in: part of the stand-in API server used by the tests and the start command (not app code).
 * Makes the media the stand-in server hands out: HLS master and media playlists, small real
 * MPEG-TS segments (PAT, PMT, an H.264 Baseline picture stream and an AAC-LC ADTS stream) and
 * solid-colour PNG pictures. Everything is built in code, nothing is read from disk.
 */
package standin

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

object StandInMedia {

    /** One quality of a stream: its height (and width), the H.264 level and the bandwidth. */
    class Quality(val width: Int, val height: Int, val level: Int, val bandwidth: Int) {
        val name get() = "${height}p"
        val codecs get() = "avc1.42c0%02x,mp4a.40.2".format(level)
    }

    val qualities = listOf(Quality(640, 360, 30, 400_000), Quality(1280, 720, 31, 1_200_000))

    fun quality(name: String): Quality? = qualities.firstOrNull { it.name == name }

    /** Seconds per segment, frames per second of the picture stream, audio sample rate. */
    const val SEGMENT_SECONDS = 6
    const val FPS = 5
    const val SAMPLE_RATE = 44100
    private const val PTS_BASE = 10L * 90000

    // ---------------------------------------------------------------- HLS playlists

    /** Master playlist listing every quality; [variantUrl] gives the media playlist URL of one. */
    fun masterPlaylist(variantUrl: (Quality) -> String): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        for (q in qualities) {
            append("#EXT-X-STREAM-INF:BANDWIDTH=${q.bandwidth},RESOLUTION=${q.width}x${q.height},")
            append("CODECS=\"${q.codecs}\",FRAME-RATE=$FPS.000\n")
            append(variantUrl(q)).append('\n')
        }
    }

    /** Media playlist of a whole video of [durationSeconds]; segments are named segment-N.ts. */
    fun vodPlaylist(durationSeconds: Int): String = buildString {
        val total = maxOf(1, durationSeconds)
        val count = (total + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n")
        append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        for (n in 0 until count) {
            val len = minOf(SEGMENT_SECONDS, total - n * SEGMENT_SECONDS)
            append("#EXTINF:%d.000,\nsegment-%d.ts\n".format(len, n))
        }
        append("#EXT-X-ENDLIST\n")
    }

    /**
     * Sliding window of a live stream: [window] segments from the one running at [elapsedSeconds]
     * on (segments are made on request, so the stream moves on with the clock).
     */
    fun livePlaylist(elapsedSeconds: Long, window: Int = 4): String = buildString {
        val first = maxOf(0L, elapsedSeconds / SEGMENT_SECONDS)
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n")
        append("#EXT-X-MEDIA-SEQUENCE:$first\n")
        for (n in first until first + window) append("#EXTINF:$SEGMENT_SECONDS.000,\nsegment-$n.ts\n")
    }

    /** Number of segments of a video of [durationSeconds]. */
    fun segmentCount(durationSeconds: Int) = (maxOf(1, durationSeconds) + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS

    // ---------------------------------------------------------------- MPEG-TS

    private const val PID_PMT = 0x1000
    private const val PID_VIDEO = 0x100
    private const val PID_AUDIO = 0x101

    /**
     * Segment [index] of a stream in [q], [seconds] long (the last segment of a video may be
     * shorter): PAT and PMT, then picture frames (an IDR picture first, then P pictures that repeat
     * it) and AAC frames, interleaved by time, with PTS counted from the start of the stream.
     */
    fun segment(q: Quality, index: Long, seconds: Int = SEGMENT_SECONDS): ByteArray {
        val ts = TsWriter()
        ts.section(0, pat())
        ts.section(PID_PMT, pmt())
        val start = index * SEGMENT_SECONDS
        val end = start + seconds
        val frameTicks = 90000L / FPS
        val firstFrame = start * FPS
        val lastFrame = end * FPS
        var firstAudio = ceilDiv(start * SAMPLE_RATE, 1024)
        val endAudio = ceilDiv(end * SAMPLE_RATE, 1024)
        val sps = nal(3, 7, sps(q))
        val pps = nal(3, 8, pps())
        for (f in firstFrame until lastFrame) {
            val pts = PTS_BASE + f * frameTicks
            // Audio frames that start before this picture go first.
            while (firstAudio < endAudio && audioPts(firstAudio) < pts) {
                val count = minOf(5L, endAudio - firstAudio).toInt()
                ts.pes(PID_AUDIO, 0xC0, audioPts(firstAudio), adts(count), false, null)
                firstAudio += count
            }
            val k = (f - firstFrame).toInt()
            val au = ByteArrayOutputStream()
            au.write(nal(0, 9, bits { u(3, if (k == 0) 0 else 1); trailing() }))
            if (k == 0) {
                au.write(sps); au.write(pps)
                au.write(nal(3, 5, idrSlice(q, (index % 2).toInt())))
            } else {
                au.write(nal(2, 1, pSlice(q, k)))
            }
            ts.pes(PID_VIDEO, 0xE0, pts, au.toByteArray(), k == 0, pts - 9000)
        }
        while (firstAudio < endAudio) {
            val count = minOf(5L, endAudio - firstAudio).toInt()
            ts.pes(PID_AUDIO, 0xC0, audioPts(firstAudio), adts(count), false, null)
            firstAudio += count
        }
        return ts.bytes()
    }

    private fun ceilDiv(a: Long, b: Long) = (a + b - 1) / b
    private fun audioPts(frame: Long) = PTS_BASE + frame * 1024 * 90000 / SAMPLE_RATE

    private fun pat(): ByteArray = psiSection(0x00, 1, byteArrayOf(
        0x00, 0x01, (0xE0 or (PID_PMT shr 8)).toByte(), (PID_PMT and 0xFF).toByte()))

    private fun pmt(): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(0xE0 or (PID_VIDEO shr 8)); body.write(PID_VIDEO and 0xFF) // PCR PID
        body.write(0xF0); body.write(0x00) // no program descriptors
        for ((type, pid) in listOf(0x1B to PID_VIDEO, 0x0F to PID_AUDIO)) {
            body.write(type); body.write(0xE0 or (pid shr 8)); body.write(pid and 0xFF)
            body.write(0xF0); body.write(0x00)
        }
        return psiSection(0x02, 1, body.toByteArray())
    }

    /** A long-form PSI section: header, [body], CRC-32/MPEG-2. */
    private fun psiSection(tableId: Int, idExt: Int, body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val length = 5 + body.size + 4
        out.write(tableId)
        out.write(0xB0 or (length shr 8)); out.write(length and 0xFF)
        out.write(idExt shr 8); out.write(idExt and 0xFF)
        out.write(0xC1) // version 0, current
        out.write(0); out.write(0) // section 0 of 0
        out.write(body)
        val crc = crc32Mpeg(out.toByteArray())
        for (s in intArrayOf(24, 16, 8, 0)) out.write((crc ushr s) and 0xFF)
        return out.toByteArray()
    }

    fun crc32Mpeg(data: ByteArray): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    /** Packs PSI sections and PES packets into 188-byte transport packets. */
    private class TsWriter {
        private val out = ByteArrayOutputStream()
        private val counters = HashMap<Int, Int>()

        fun bytes(): ByteArray = out.toByteArray()

        private fun header(pid: Int, start: Boolean, adaptation: Boolean) {
            val cc = counters.getOrDefault(pid, 0)
            counters[pid] = (cc + 1) and 0xF
            out.write(0x47)
            out.write((if (start) 0x40 else 0) or (pid shr 8))
            out.write(pid and 0xFF)
            out.write((if (adaptation) 0x30 else 0x10) or cc)
        }

        fun section(pid: Int, section: ByteArray) {
            header(pid, true, false)
            out.write(0) // pointer field
            out.write(section)
            repeat(184 - 1 - section.size) { out.write(0xFF) }
        }

        fun pes(pid: Int, streamId: Int, pts: Long, data: ByteArray, randomAccess: Boolean, pcr: Long?) {
            val pes = ByteArrayOutputStream()
            pes.write(0); pes.write(0); pes.write(1); pes.write(streamId)
            val length = if (streamId == 0xE0) 0 else 3 + 5 + data.size
            pes.write(length shr 8); pes.write(length and 0xFF)
            pes.write(0x80); pes.write(0x80); pes.write(5)
            pes.write(0x21 or ((pts shr 29) and 0x0E).toInt())
            pes.write(((pts shr 22) and 0xFF).toInt())
            pes.write((((pts shr 14) and 0xFE) or 1).toInt())
            pes.write(((pts shr 7) and 0xFF).toInt())
            pes.write((((pts shl 1) and 0xFE) or 1).toInt())
            pes.write(data)
            val payload = pes.toByteArray()
            var pos = 0
            var first = true
            while (pos < payload.size) {
                // Adaptation field content of the first packet: random access flag and PCR.
                val content = ByteArrayOutputStream()
                if (first && (randomAccess || pcr != null)) {
                    content.write((if (randomAccess) 0x40 else 0) or (if (pcr != null) 0x10 else 0))
                    if (pcr != null) {
                        content.write(((pcr shr 25) and 0xFF).toInt())
                        content.write(((pcr shr 17) and 0xFF).toInt())
                        content.write(((pcr shr 9) and 0xFF).toInt())
                        content.write(((pcr shr 1) and 0xFF).toInt())
                        content.write((((pcr and 1) shl 7) or 0x7E).toInt())
                        content.write(0)
                    }
                }
                val remaining = payload.size - pos
                val room = 184 - (if (content.size() > 0) 1 + content.size() else 0)
                val take = minOf(room, remaining)
                // The field fills whatever the payload leaves of the 184 bytes.
                val fieldSize = 184 - take
                header(pid, first, fieldSize > 0)
                if (fieldSize > 0) {
                    out.write(fieldSize - 1)
                    if (fieldSize > 1) {
                        val c = content.toByteArray()
                        if (c.isEmpty()) out.write(0) else out.write(c)
                        repeat(fieldSize - 1 - maxOf(1, c.size)) { out.write(0xFF) }
                    }
                }
                out.write(payload, pos, take)
                pos += take
                first = false
            }
        }
    }

    /** [count] silent AAC-LC mono frames, each behind its ADTS header. */
    private fun adts(count: Int): ByteArray {
        val silent = byteArrayOf(0x00, 0xC8.toByte(), 0x00, 0x80.toByte(), 0x23, 0x80.toByte())
        val out = ByteArrayOutputStream()
        val length = 7 + silent.size
        repeat(count) {
            // Sync word, MPEG-4, no CRC; AAC LC, 44.1 kHz (index 4), one channel.
            out.write(0xFF); out.write(0xF1)
            out.write((1 shl 6) or (4 shl 2) or 0)
            out.write((1 shl 6) or (length shr 11))
            out.write((length shr 3) and 0xFF)
            out.write(((length and 7) shl 5) or 0x1F)
            out.write(0xFC)
            out.write(silent)
        }
        return out.toByteArray()
    }

    // ---------------------------------------------------------------- H.264 Baseline

    private class Bits {
        val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun bit(b: Int) {
            cur = (cur shl 1) or (b and 1); n++
            if (n == 8) { out.write(cur); cur = 0; n = 0 }
        }
        fun u(count: Int, v: Int) { for (i in count - 1 downTo 0) bit(v shr i) }
        fun ue(v: Int) {
            val x = v + 1
            val len = 32 - Integer.numberOfLeadingZeros(x)
            u(len - 1, 0); u(len, x)
        }
        fun se(v: Int) = ue(if (v <= 0) -2 * v else 2 * v - 1)
        fun trailing() { bit(1); while (n != 0) bit(0) }
    }

    private fun bits(block: Bits.() -> Unit): ByteArray = Bits().apply(block).out.toByteArray()

    private fun mbsWide(q: Quality) = (q.width + 15) / 16
    private fun mbsHigh(q: Quality) = (q.height + 15) / 16

    private fun sps(q: Quality) = bits {
        u(8, 66); u(8, 0xC0); u(8, q.level)
        ue(0) // seq_parameter_set_id
        ue(4) // log2_max_frame_num_minus4: frame_num takes 8 bits
        ue(2) // pic_order_cnt_type 2: output order is decoding order
        ue(1) // max_num_ref_frames
        u(1, 0)
        ue(mbsWide(q) - 1); ue(mbsHigh(q) - 1)
        u(1, 1) // frame_mbs_only_flag
        u(1, 1) // direct_8x8_inference_flag
        val cropBottom = (mbsHigh(q) * 16 - q.height) / 2
        if (cropBottom > 0) { u(1, 1); ue(0); ue(0); ue(0); ue(cropBottom) } else u(1, 0)
        u(1, 0) // no VUI
        trailing()
    }

    private fun pps() = bits {
        ue(0); ue(0)
        u(1, 0) // CAVLC
        u(1, 0)
        ue(0) // one slice group
        ue(0); ue(0)
        u(1, 0); u(2, 0)
        se(0); se(0); se(0)
        u(1, 0) // no deblocking control in slice headers
        u(1, 0); u(1, 0)
        trailing()
    }

    /** An I picture of Intra16x16 DC macroblocks without residual: an even grey frame. */
    private fun idrSlice(q: Quality, idrId: Int) = bits {
        ue(0); ue(7); ue(0)
        u(8, 0) // frame_num
        ue(idrId)
        u(1, 0); u(1, 0) // dec_ref_pic_marking
        se(0) // slice_qp_delta
        repeat(mbsWide(q) * mbsHigh(q)) {
            ue(3) // I_16x16_2_0_0: DC prediction, no coded blocks
            ue(0) // intra_chroma_pred_mode DC
            se(0) // mb_qp_delta
            bit(1) // coeff_token of the empty Intra16x16 DC block
        }
        trailing()
    }

    /** A P picture whose macroblocks are all skipped: it repeats the previous picture. */
    private fun pSlice(q: Quality, frameNum: Int) = bits {
        ue(0); ue(5); ue(0)
        u(8, frameNum and 0xFF)
        u(1, 0) // num_ref_idx_active_override_flag
        u(1, 0) // ref_pic_list_modification_flag_l0
        u(1, 0) // adaptive_ref_pic_marking_mode_flag
        se(0)
        ue(mbsWide(q) * mbsHigh(q)) // mb_skip_run
        trailing()
    }

    /** Start code, NAL header and the payload with emulation prevention bytes. */
    private fun nal(refIdc: Int, type: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0); out.write(0); out.write(0); out.write(1)
        out.write((refIdc shl 5) or type)
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    // ---------------------------------------------------------------- PNG

    /** Widths for ImageLoader's `size` tiers (s, m, l, xl, xxl), halved to keep pictures small. */
    val sizeWidths = mapOf("s" to 96, "m" to 240, "l" to 320, "xl" to 400, "xxl" to 640)

    /** A colour picked from [key], so one picture always has one colour. */
    fun colourOf(key: String): Int {
        val palette = intArrayOf(
            0xE53935, 0x8E24AA, 0x3949AB, 0x039BE5, 0x00897B, 0x7CB342,
            0xFDD835, 0xFB8C00, 0x6D4C41, 0x546E7A, 0xD81B60, 0x43A047
        )
        return palette[Math.floorMod(key.hashCode(), palette.size)]
    }

    /** A [width] x [height] PNG filled with [rgb]. */
    fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val raw = ByteArray((width * 3 + 1) * height)
        var p = 0
        for (y in 0 until height) {
            raw[p++] = 0
            for (x in 0 until width) {
                raw[p++] = (rgb shr 16).toByte(); raw[p++] = (rgb shr 8).toByte(); raw[p++] = rgb.toByte()
            }
        }
        val deflater = Deflater(9)
        deflater.setInput(raw); deflater.finish()
        val z = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
        deflater.end()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = ByteArrayOutputStream().apply {
            writeInt(width); writeInt(height); write(8); write(2); write(0); write(0); write(0)
        }.toByteArray()
        chunk(out, "IHDR", ihdr)
        chunk(out, "IDAT", z.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.writeInt(v: Int) {
        write(v ushr 24); write((v ushr 16) and 0xFF); write((v ushr 8) and 0xFF); write(v and 0xFF)
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        out.writeInt(data.size)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        out.write(typeBytes); out.write(data)
        val crc = CRC32(); crc.update(typeBytes); crc.update(data)
        out.writeInt(crc.value.toInt())
    }
}
