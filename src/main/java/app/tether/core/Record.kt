/*
 * Holds one record's kind and body, compares records by content, and writes them as a
 * length-prefixed frame.
 */
package app.tether.core

/** One framed record: 2-byte BE length, then kind, then body. */
class Record(val kind: Int, val body: ByteArray) {
    override fun equals(other: Any?) = other is Record && kind == other.kind && body.contentEquals(other.body)
    override fun hashCode() = 31 * kind + body.contentHashCode()
    override fun toString() = "Record(kind=$kind, ${body.size}B)"

    fun encoded(): ByteArray {
        // The prefix counts the kind byte plus the body, so an empty body encodes as 00 01 then
        // kind.
        val len = 1 + body.size
        require(len <= 0xFFFF) { "record body too large" }
        val out = ByteArray(2 + len)
        out[0] = (len ushr 8).toByte(); out[1] = len.toByte()
        out[2] = kind.toByte()
        System.arraycopy(body, 0, out, 3, body.size)
        return out
    }
}
