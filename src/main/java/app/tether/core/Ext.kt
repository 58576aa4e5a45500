package app.tether.core

/** Vendor extension constants and limits.
 *  Extensions use a reserved-`x` type; `caps` is core, never an extension. */
object Ext {
    /**
     * The built-in prefix also starts with PREFIX, so test it first when telling built-ins from
     * vendor extensions.
     */
    const val BUILT_IN_PREFIX = "x.tether."   // reserved built-in
    const val PREFIX = "x."                   // any vendor ext
    /**
     * CAPS has no "x." prefix, so prefix checks never treat it as an extension.
     */
    const val CAPS = "caps"                   // core: capability list
    const val ECHO = "x.tether.echo"          // built-in echo extension

    const val STATUS = "ext"                  // extension status
    const val ERR_UNKNOWN = "unknown-type"
    const val ERR_TOO_LARGE = "too-large"
    const val ERR_FAILED = "failed"

    // Wire/behavior limits.
    const val MAX_BYTES = 16_384
    const val MAX_BYTES_IN_CALL = 2_048
    const val BURST = 40
    const val MAX_CAPS = 64
    const val MAX_STATUS_BYTES = 1_024
    const val MAX_ID = 48
    const val MAX_TYPE = 64
    const val RATE_PER_S = 20
    const val MAX_FAILURES = 10
}
