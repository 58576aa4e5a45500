package app.tether.helper

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Mutual challenge-response for the helper handshake. The app proves it knows the shared
 *  token to the helper, and the helper proves it knows the token to the app.
 *
 *  Each proof is bound to BOTH nonces and a direction label, so it cannot be replayed
 *  against a new challenge and an app proof can never be mistaken for a helper proof.
 *  Fail closed on anything malformed or mismatched. */
object HelperAuth {
    const val CHALLENGE = 12          // [CHALLENGE][len][nonce]   helper -> app
    const val AUTH = 10               // [AUTH][len][nonce][proof] app -> helper
    const val PROOF = 14              // [PROOF][len][proof]        helper -> app
    private const val APP = "tether-helper app"
    private const val HELPER = "tether-helper helper"

    /**
     * Label first, then the two nonces in the given order; each direction swaps the nonce order as
     * well as the label.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun mac(token: String, label: String, a: ByteArray, b: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        // The token's UTF-8 bytes are the key, so both sides need the identical string.
        m.init(SecretKeySpec(token.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        m.update(label.toByteArray(Charsets.UTF_8)); m.update(a); m.update(b)
        return m.doFinal() // 32 bytes
    }

    /** Helper side: send our challenge, read the app's AUTH and verify its proof. Returns OUR
     *  proof to send back, or null if the app does not know the token or sent anything malformed. */
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun helperVerify(input: DataInputStream, o: DataOutputStream, token: String, ours: ByteArray): ByteArray? {
        // The length sent is ours.size, but appAuthenticate accepts only 16, so ours must be 16
        // bytes.
        o.writeByte(CHALLENGE); o.writeInt(ours.size); o.write(ours); o.flush()
        if (input.readUnsignedByte() != AUTH) return null
        // 48 = 16-byte app nonce + 32-byte proof; any other length ends the handshake before more
        // is read.
        if (input.readInt() != 48) return null   // 16 nonce + 32 proof
        val theirs = ByteArray(16); input.readFully(theirs)
        val cp = ByteArray(32); input.readFully(cp)
        // Constant-time compare against (helper nonce, app nonce) under the app label.
        if (!MessageDigest.isEqual(cp, mac(token, APP, ours, theirs))) return null
        // Sent only after the app's proof checked out, so a caller without the token learns
        // nothing usable.
        return mac(token, HELPER, theirs, ours) // our proof, bound to (app nonce, our nonce)
    }

    @Throws(IOException::class)
    fun writeProof(o: DataOutputStream, proof: ByteArray) { o.writeByte(PROOF); o.writeInt(proof.size); o.write(proof); o.flush() }

    /** App side: receive the helper's challenge, send AUTH, then verify the helper's proof.
     *  True only if the helper knows the token. */
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun appAuthenticate(input: DataInputStream, o: DataOutputStream, token: String, ours: ByteArray): Boolean {
        if (input.readUnsignedByte() != CHALLENGE) return false
        if (input.readInt() != 16) return false
        val theirs = ByteArray(16); input.readFully(theirs)
        // The app commits its proof before seeing the helper's.
        o.writeByte(AUTH); o.writeInt(48); o.write(ours); o.write(mac(token, APP, theirs, ours)); o.flush()
        if (input.readUnsignedByte() != PROOF) return false
        if (input.readInt() != 32) return false
        val hp = ByteArray(32); input.readFully(hp)
        // Same order helperVerify used: (app nonce, helper nonce) under the helper label.
        return MessageDigest.isEqual(hp, mac(token, HELPER, ours, theirs))
    }
}
