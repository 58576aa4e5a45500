/*
 * Converts each 16-bit sample to one inverted byte: the magnitude is clipped and biased, a segment
 * exponent and four mantissa bits are taken, and the sign goes in the top bit; decode rebuilds the
 * segment value, and the array forms map element by element.
 */
package app.tether.core

/** G.711 µ-law codec (16-bit PCM <-> 8-bit samples). */
object G711 {
    private const val CLIP = 32635 // largest magnitude encodable before saturating
    private const val BIAS = 132

    fun encode(sample: Short): Byte {
        var s = sample.toInt()
        var sign = 0
        if (s < 0) { sign = 0x80; s = -s }   // magnitude (Short.MIN_VALUE saturates to CLIP below)
        if (s > CLIP) s = CLIP
        s += BIAS
        var exponent = 7
        var mask = 0x4000
        // For 0, s becomes 132; no bit from 0x4000 to 0x100 is set, so exponent is 0, mantissa is
        // 0 and the result is 0xFF.
        while (exponent > 0 && (s and mask) == 0) { exponent--; mask = mask shr 1 }
        val mantissa = (s shr (exponent + 3)) and 0x0F
        return (sign or (exponent shl 4) or mantissa).inv().toByte()
    }

    fun decode(b: Byte): Short {
        // Undoes the inversion, so 0xFF yields ((0 shl 3) + 132) shl 0 - 132 = 0.
        val v = b.toInt().inv() and 0xFF
        val sign = v and 0x80
        val exponent = (v shr 4) and 0x07
        val mantissa = v and 0x0F
        val sample = (((mantissa shl 3) + BIAS) shl exponent) - BIAS
        return (if (sign != 0) -sample else sample).toShort()
    }

    fun encode(pcm: ShortArray): ByteArray { val o = ByteArray(pcm.size); for (i in pcm.indices) o[i] = encode(pcm[i]); return o }
    fun decode(b: ByteArray): ShortArray { val o = ShortArray(b.size); for (i in b.indices) o[i] = decode(b[i]); return o }
}
