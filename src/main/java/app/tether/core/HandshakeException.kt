package app.tether.core

/**
 * Hello.parse sets reject only on a bad version byte; other failures leave it null.
 */
class HandshakeException(msg: String, val reject: Int? = null) : Exception(msg) // reject = 1 on version mismatch
