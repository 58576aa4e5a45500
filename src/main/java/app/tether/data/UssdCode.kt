package app.tether.data

/** Which dialled strings may run as carrier codes — and which are plain calls. Only codes with
 *  a leading `*` or `#`, up to 30 digits, `*` or `#`, and a closing `#` pass. Anything else is a
 *  number to ring, which must not be sent as a carrier code. */
object UssdCode {
    // leading * or #, digits * #, a closing #: so a bare dialling string can never pass
    private val re = Regex("^[*#][0-9*#]{1,30}#$")
    /**
     * Whole-string match, 3 to 32 characters: "*123#" passes; "*123", "123#" and "*#" fail.
     */
    fun valid(code: String) = re.matches(code)
}
