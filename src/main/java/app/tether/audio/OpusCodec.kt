/*
 * Wraps a concentus Opus encoder and decoder, mono, at the codec's rate, tuned for wideband voice.
 * encode cuts PCM into 20 ms frames and makes one packet per frame. decode turns a packet back
 * into samples, and conceal fills in a lost packet. The decoder keeps state between calls, so
 * packets go through it in stream order.
 */
package app.tether.audio

import app.tether.core.AudioFrame
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusBandwidth
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

/** Opus via io.github.jaredmdobson:concentus (pure Java, no JNI). */
class OpusCodec(
    override val rate: Int = 16000,
    val bitrate: Int = 32000,
    complexity: Int = 3
) : VoiceCodec {

    override val id = AudioFrame.OPUS
    override val name = "opus"

    /**
     * Samples per 20 ms frame: at 16000 Hz this is 320.
     */
    private val frame = rate / 50    // 20ms frames
    private val enc = OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        setBitrate(this@OpusCodec.bitrate)
        setComplexity(complexity)
        setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
        setMaxBandwidth(OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND)
        setUseVBR(true)
        setUseConstrainedVBR(true)
        setUseDTX(false)
        setUseInbandFEC(false)
    }
    private val dec = OpusDecoder(rate, 1)
    /**
     * Shared output buffer sized to the largest Opus packet, 1275 bytes.
     */
    private val out = ByteArray(1275)

    override fun encode(pcm: ShortArray): List<ByteArray> {
        val frames = ArrayList<ByteArray>(1)
        var o = 0
        // Trailing samples short of a whole frame are dropped, not kept for the next call.
        while (o + frame <= pcm.size) {
            val n = enc.encode(pcm, o, frame, out, 0, out.size)
            // Copied because out is reused on the next frame.
            if (n > 0) frames.add(out.copyOf(n))
            o += frame
        }
        return frames
    }

    override fun decode(frame: ByteArray): ShortArray? = try {
        // Room for up to three frames in case a packet holds more than 20 ms.
        val p = ShortArray(this.frame * 3)
        val n = dec.decode(frame, 0, frame.size, p, 0, this.frame * 3, false)
        if (n > 0) p.copyOf(n) else null
    } catch (e: Exception) {
        // A packet that fails to decode yields null instead of an exception.
        null
    }

    override fun conceal(): ShortArray? = try {
        val p = ShortArray(frame)
        // A null packet makes the decoder synthesize one frame of concealment audio.
        val n = dec.decode(null, 0, 0, p, 0, frame, false)
        if (n > 0) p.copyOf(n) else null
    } catch (e: Exception) {
        null
    }

    override fun release() { /* pure-Java encoder/decoder hold no native resources */ }

    companion object {
        fun available(): Boolean = true
    }
}
