package app.tether.link

/**
 * The pure decisions behind test mode, kept apart from their Android
 * plumbing so they can be unit tested.
 */
object TestGuards {
    /** The sandbox test numbers 1000000000[1-9], optionally with a leading '+'. */
    private val TEST_NUMBER = Regex("""\+?1000000000[1-9]""")

    /** Whether [n] is a sandbox test number; whitespace is ignored. */
    fun isTestNumber(n: String): Boolean =
        TEST_NUMBER.matches(n.filterNot { it.isWhitespace() })

    /** Fake calls are refused while an iPhone is linked, unless allowed for "iphone". */
    fun fakeCallAllowed(linkedKinds: Collection<String>, allow: String?): Boolean =
        "iphone" !in linkedKinds || allow == "iphone"

    /** The call controls that are guarded on a dry link. */
    val callControls: Set<String> = setOf(
        "call.answer", "call.take", "call.reject", "call.end", "call.hold", "call.dtmf",
        "selftest")

    /** The switches a `net.set` command may name. */
    private val NET_SWITCHES =
        setOf("data", "hotspot", "bt", "dataSub", "share", "airplane", "rat")

    /**
     * Whether a call control may run. On a dry link, a guarded control only
     * runs when the calls it touches are test calls.
     */
    fun callControlAllowed(dry: Boolean, t: String, activeAreTest: List<Boolean>,
                           cidIsTest: Boolean): Boolean {
        // Guards apply only on a dry link and only to the listed controls.
        if (!dry || t !in callControls) return true
        // An empty list counts as not all test, although all() alone would be true on it.
        val allTest = activeAreTest.isNotEmpty() && activeAreTest.all { it }
        // The remaining guarded controls (reject, end, hold, dtmf) depend only on whether the
        // caller is a test number.
        return when (t) {
            // Both the active calls and the caller must be test numbers.
            "call.answer" -> allTest && cidIsTest
            "call.take" -> allTest
            "selftest" -> allTest
            else -> cidIsTest
        }
    }

    /** A link is dry when its transport is, or when a dry run is asked for on an admitted link. */
    fun isDry(transportDry: Boolean, dryRun: Boolean, admitted: Boolean): Boolean =
        transportDry || (dryRun && admitted)

    /** Broadcasts reach an up, admitted link whose kind matches [onlyKind], or any dry one. */
    fun receivesBroadcasts(up: Boolean, admitted: Boolean,
                           onlyKind: String?, kind: String, dry: Boolean): Boolean =
        up && admitted && (onlyKind == null || kind == onlyKind || dry)

    /** True for a non-"memory" link to an iPhone with a valid address. */
    fun holdsLe(label: String, kind: String, addressValid: Boolean): Boolean =
        label != "memory" && kind == "iphone" && addressValid

    /** The switch a `net.set` command names, or null when dry or not a known switch. */
    fun netSwitch(t: String, dry: Boolean, what: String?): String? =
        if (t == "net.set" && !dry && what != null && what in NET_SWITCHES) what else null
}
