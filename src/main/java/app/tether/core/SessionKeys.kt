package app.tether.core

/** Session keys: transcript hash and per-direction keys. */
class SessionKeys(val th: ByteArray, val c2p: ByteArray, val p2c: ByteArray)
