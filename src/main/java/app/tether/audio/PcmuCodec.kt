/*
 * Encodes each PCM buffer into one G.711 mu-law packet at 8 kHz, and decodes one packet back into
 * samples.
 */
package app.tether.audio

import app.tether.core.AudioFrame
import app.tether.core.G711

/** G.711 mu-law, 8 kHz. */
class PcmuCodec : VoiceCodec {
    override val id = AudioFrame.PCMU
    override val name = "pcmu"
    override val rate = 8000
    override fun encode(pcm: ShortArray): List<ByteArray> = listOf(G711.encode(pcm))
    override fun decode(frame: ByteArray): ShortArray = G711.decode(frame)
}
