package app.tether.core.ext

import app.tether.core.Ext
import app.tether.core.Message
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The extensions living in one session.
 *
 *  • **Agrees versions.** This side's `caps` list every enabled extension's
 *    versions; for each peer link the highest version both sides share is
 *    agreed (none shared → nothing of that extension is sent to that peer).
 *    An extension type this side does not handle gets
 *    `error { code: "unknown-type" }` when the message asked for an answer.
 *  • **Bounds what it accepts.** Extensions may only declare and send types
 *    in their own namespace; incoming traffic is rate-limited per link and
 *    oversized messages are refused.
 *  • **Quarantines.** A failing handler is counted; after 10 failures in a
 *    row the extension is switched off and told its links are gone. An
 *    extension never handles core types.
 */
internal class ExtensionRegistry(
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    // Runs every handler; inline by default.
    private val dispatch: (Runnable) -> Unit = { it.run() },
    // Called when an extension reports a status change or is switched off.
    private val onStatusChanged: () -> Unit = {}
) {
    private val exts = CopyOnWriteArrayList<TetherExtension>()
    private val byType = ConcurrentHashMap<String, TetherExtension>()
    private val disabled = ConcurrentHashMap.newKeySet<String>()
    private val failures = ConcurrentHashMap<String, Int>()
    private val peers = ConcurrentHashMap<ExtensionLink, Peer>()

    private val ids = AtomicInteger(FIRST_ID)

    @Volatile
    private var started = false

    /** The registered extensions, for the settings screen. */
    val extensions: List<TetherExtension> get() = exts.toList()

    fun isEnabled(id: String): Boolean = exts.any { it.id == id } && !disabled.contains(id)

    /**
     * @throws IllegalArgumentException on a malformed id, a type outside the
     *         namespace, a type another extension has, or a duplicate id —
     *         a contradictory extension does not start.
     */
     @Synchronized fun register(e: TetherExtension) {
        // Every check runs before anything is stored, so a rejected extension leaves no entry in
        // exts or byType.
        require(validId(e.id)) { "extension id '${e.id}' is not x.<reverse-dns> (protocol §7.1)" }
        require(e.versions.isNotEmpty() && e.versions.all { it >= 1 }) {
            "${e.id}: versions must be ≥ 1"
        }
        require(e.types.isNotEmpty()) { "${e.id}: no message types" }
        require(exts.none { it.id == e.id }) { "${e.id} is already registered" }
        for (t in e.types) {
            require(isExtensionType(t)) {
                "${e.id}: '$t' is a core type; extensions cannot handle or replace core messages"
            }
            require(validType(t, e.id)) { "${e.id}: '$t' is not ${e.id} or ${e.id}.<name>" }
            require(!byType.containsKey(t)) { "${e.id}: '$t' is already handled by ${byType[t]?.id}" }
        }
        exts.add(e)
        for (t in e.types) byType[t] = e
        // An extension can arrive after the service has started: start it now.
        if (started) startOne(e)
    }

    /** This session's own `caps` contribution: whatever it loaded, nothing
     *  else. Disabled extensions stop appearing here too, so peers
     *  re-agree instead of sending into a wall. */
    fun caps(): List<String> = exts
        .filter { it.id !in disabled }
        .flatMap { e -> e.versions.distinct().sorted().map { "${e.id}/$it" } }

    fun capsJson(): JSONArray = JSONArray(caps())

    /** Start every registered extension with its host. Idempotent. */
    @Synchronized fun start() {
        if (started) return
        started = true
        for (e in exts) startOne(e)
    }

    /** Stop every extension, once. */
    fun stop() {
        // Clearing the flag lets a later start() run every extension's start again.
        if (!started) return
        started = false
        for (e in exts) guard(e, "stop") { e.stop() }
    }

    /** A crashing extension start is counted against its quarantine and never
     *  escapes to the caller. */
    private fun startOne(e: TetherExtension) {
        val host = object : ExtensionHost {
            override fun sessions(): List<ExtensionSession> = this@ExtensionRegistry.sessions(e)

            override fun statusChanged() {
                onStatusChanged()
            }

            override fun log(line: String) {
                this@ExtensionRegistry.log("${e.id}: $line")
            }
        }
        guard(e, "start") { e.start(host) }
    }

    /**
     * This extension's session over every agreed link — one [ExtensionSession]
     * per link, each pinned to the extension and the link.
     */
    fun sessions(e: TetherExtension): List<ExtensionSession> = peers.entries
        .filter { it.value.agreed.containsKey(e.id) }
        .map { (link, _) -> ExtensionSession(this, e, link) }

    // ── links ──────────────────────────────────────────────────────────────

    /** A transport began serving this link. */
    fun linkUp(link: ExtensionLink) {
        peers.putIfAbsent(link, Peer())
    }

    /** The link ended: nothing further may be sent down it. */
    fun linkDown(link: ExtensionLink) {
        // Removing first makes out() return null for this link before any extension hears it is
        // gone.
        val p = peers.remove(link) ?: return
        // Tell every extension that had agreed with it — through the
        // dispatcher, like every handler.
        for (id in p.agreed.keys) {
            val e = exts.find { it.id == id } ?: continue
            dispatch(Runnable { guard(e, "onLink") { e.onLink(ExtensionSession(this, e, link), false) } })
        }
    }

    private class Peer {
        @Volatile var caps: Map<String, Set<Int>> = emptyMap()
        // id → N: what both sides agreed. Written and read from different
        // threads, hence a concurrent map.
        val agreed = ConcurrentHashMap<String, Int>()
        // Request ids still owed an answer on THIS link, with the extension that
        // sent them. Scoping by link is what stops a reply arriving over another
        // transport from reaching a handler at all; capacity stops a hostile peer
        // growing it without bound.
        val pending: LinkedHashMap<Int, String> = object : LinkedHashMap<Int, String>() {
            // Insertion order makes this evict the oldest request once a 257th is added. A late
            // answer to an evicted id then finds no owner.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, String>?): Boolean =
                size > MAX_PENDING
        }
        val inBucket = Bucket(Ext.RATE_PER_S, Ext.BURST)
        val outBucket = Bucket(Ext.RATE_PER_S, Ext.BURST)
    }

    // A message can arrive before linkUp; the peer entry is then created here.
    private fun peer(link: ExtensionLink): Peer = peers.getOrPut(link) { Peer() }

    /** The peer's extension caps arrived. */
    fun peerCaps(link: ExtensionLink, caps: JSONArray?) {
        val p = peer(link)
        p.caps = parseCaps(caps)
        for (e in exts) {
            // A disabled extension is treated as sharing no version, so a caps update removes any
            // agreement it still had.
            val n = if (e.id in disabled) null else agree(e.versions, p.caps[e.id])
            // put and remove return the previous agreed version, which is what the transition test
            // compares.
            val old = if (n == null) p.agreed.remove(e.id) else p.agreed.put(e.id, n)
            // Only gaining or losing agreement notifies. A change from 2 to 3 updates the map
            // silently.
            if ((old == null) != (n == null)) {
                dispatch(Runnable { guard(e, "onLink") { e.onLink(ExtensionSession(this, e, link), n != null) } })
            }
        }
    }

    /** The agreed version this side may send on this link, or `null`. */
    fun version(e: TetherExtension, link: ExtensionLink): Int? =
        if (e.id in disabled) null else peers[link]?.agreed?.get(e.id)

    /** The peer's own extension caps on this link, for the debug screen. */
    fun peerCaps(link: ExtensionLink): Map<String, Set<Int>> = peers[link]?.caps ?: emptyMap()

    // Smaller limit while the link is in a call.
    private fun limit(link: ExtensionLink): Int =
        if (link.inCall) Ext.MAX_BYTES_IN_CALL else Ext.MAX_BYTES

    // ── receiving ──────────────────────────────────────────────────────────

    /**
     * A decoded message arrived on [link]. Returns whether the registry took it.
     */
    @Throws(JSONException::class)
    fun route(link: ExtensionLink, m: Message, size: Int = -1): Boolean {
        val p = peer(link)

        // An `error` answering a request an extension sent on this link goes
        // back to that extension, like any other answer.
        if (m.t == "error") {
            // `error` is a core type, so it is checked before the namespace test. With no `re`, or
            // no request of ours pending under it, it is left for the core (false).
            val re = m.re ?: return false
            // LinkedHashMap is not thread-safe, so every access to pending holds its lock.
            val owner = synchronized(p.pending) { p.pending.remove(re) } ?: return false
            // The owner may have been switched off since asking. The answer is still consumed, so
            // it does not reach the core.
            val e = exts.find { it.id == owner && it.id !in disabled } ?: return true
            deliver(e, link, m)
            return true
        }

        if (!isExtensionType(m.t)) return false

        // Rate is checked before size, so an oversized message also spends a token.
        if (!p.inBucket.take(clock())) {
            count("dropped.rate")
            return true
        }
        // A size of -1 means the caller did not measure it, so the message is serialised again to
        // measure.
        if ((if (size >= 0) size else m.toJson().size) > limit(link)) {
            refuse(link, m, Ext.ERR_TOO_LARGE)
            return true
        }

        // An answer to one of our requests is no longer owed.
        m.re?.let { synchronized(p.pending) { p.pending.remove(it) } }

        // A type that no enabled extension handles is refused, not dropped —
        // an unanswered request would only time out.
        val e = byType[m.t]?.takeIf { it.id !in disabled }
        if (e == null) {
            refuse(link, m, Ext.ERR_UNKNOWN)
            return true
        }

        deliver(e, link, m)
        return true
    }

    /** Count the refusal and answer it with an `error` if the message asked
     *  for an answer. */
    private fun refuse(link: ExtensionLink, m: Message, code: String) {
        count("refused.$code")
        // Unknown types are only counted, so a peer sending types we left out
        // cannot fill the log.
        if (code != Ext.ERR_UNKNOWN) log("refused ${m.t} from the ${link.peerKind}: $code")
        val id = m.id ?: return     // only ever an answer to something that asked
        val body = JSONObject().put("msg", "${m.t}: $code").put("t", m.t).put("code", code)
        link.send(Message("error", body, re = id))
    }

    /** Run one handler at the boundary, with its termination accounted for. */
    private fun deliver(e: TetherExtension, link: ExtensionLink, m: Message) {
        dispatch(Runnable {
            val ok = guard(e, "onMessage ${m.t}") {
                e.onMessage(ExtensionSession(this, e, link), m)
            }
            when {
                ok -> count("handled")
                // An `error` is never answered with another `error`, or two
                // peers could keep answering each other.
                m.id != null && m.t != "error" -> refuse(link, m, Ext.ERR_FAILED)
            }
        })
    }

    // ── quarantine ─────────────────────────────────────────────────────────

    /**
     * Run [block] for [e] and account for how it ends. A crashing extension is
     * its problem alone: counted, logged, and after 10 failures in a row
     * switched off for everyone. Returns whether it returned.
     */
    private inline fun guard(e: TetherExtension, what: String, block: () -> Unit): Boolean = try {
        block()
        failures.remove(e.id)
        true
    } catch (t: Throwable) {
        // merge returns the new running count. A success resets it, so only consecutive failures
        // reach 10.
        val n = failures.merge(e.id, 1) { a, b -> a + b } ?: 1
        log("extension ${e.id} failed in $what: ${t.javaClass.simpleName}" +
            (t.message?.let { ": ${it.take(200)}" } ?: ""))
        if (n >= Ext.MAX_FAILURES) disable(e)
        false
    }

    private fun disable(e: TetherExtension) {
        // add returns false when already present, so the switch-off runs once even if failures
        // race.
        if (!disabled.add(e.id)) return
        log("extension ${e.id} switched off after 10 failures in a row")
        // Its links can no longer be used: tell the extension so.
        for ((link, p) in peers) {
            if (p.agreed.remove(e.id) != null) {
                // Called directly and wrapped in runCatching rather than guard: a throw here must
                // not recount failures or re-enter disable.
                runCatching { e.onLink(ExtensionSession(this, e, link), false) }
            }
        }
        runCatching { e.stop() }
        onStatusChanged()
    }

    // ── sending ────────────────────────────────────────────────────────────

    /**
     * Send one of [s]'s own messages.
     *
     * An extension may send only types IT declared. Outgoing messages are
     * rate-limited per peer link and capped in size.
     *
     * Returns the request id (0 for an answer, which needs none), or `null` if
     * nothing was sent.
     */
    @Throws(JSONException::class)
    internal fun out(s: ExtensionSession, t: String, b: JSONObject, request: Boolean, re: Int?): Int? {
        val e = s.extension
        // This throws even for a disabled extension; a type outside the declared set is a
        // programming error, not a runtime state.
        require(t in e.types) { "${e.id} may only send its own types, not '$t'" }
        if (e.id in disabled) return null
        val p = peers[s.link] ?: return null    // the link already ended

        // A reply needs no agreed version: the peer explicitly asked.
        if (re == null && version(e, s.link) == null) {
            count("unsent.no-version")
            return null
        }
        if (!p.outBucket.take(clock())) {
            count("unsent.rate")
            log("${e.id}: $t not sent (rate limit)")
            return null
        }
        // Only requests get an id. A plain message or a reply carries none and reports 0 on
        // success.
        val id = if (request) {
            // On wraparound, restart at FIRST_ID so ids stay out of the
            // core's range.
            val n = ids.incrementAndGet()
            (if (n < FIRST_ID) FIRST_ID.also { ids.set(it) } else n)
        } else null

        val msg = Message(t, b, id = id, re = re)
        if (msg.toJson().size > limit(s.link)) {
            count("unsent.too-large")
            log("${e.id}: $t not sent (over ${limit(s.link)} bytes)")
            return null
        }
        // Remember what we asked of THIS link, so the reply can only come back
        // over it.
        if (id != null) synchronized(p.pending) { p.pending[id] = e.id }

        if (!s.link.send(msg)) {
            // Not sent: no answer is owed.
            if (id != null) synchronized(p.pending) { p.pending.remove(id) }
            return null
        }
        count("sent")
        // 0 means sent but nothing to wait for; null means not sent.
        return id ?: 0
    }

    /** This side's agreed extensions' status, for a peer's settings screen. Each
     *  contribution is one JSON object, capped at 1 KB; an extension that has
     *  nothing to say says nothing. A status that fails is counted like any
     *  handler failure, and an oversized one is logged and left out. */
    @Throws(JSONException::class)
    fun statusFor(link: ExtensionLink): JSONObject? {
        val p = peers[link] ?: return null
        val out = JSONObject()
        for (e in exts) {
            if (e.id in disabled || !p.agreed.containsKey(e.id)) continue
            var fields: JSONObject? = null
            // guard is inline, so the lambda can assign the local var. A throwing status() leaves
            // it null and the extension is skipped.
            guard(e, "status") { fields = e.status() }
            val status = fields ?: continue
            // The cap is on UTF-8 bytes of the serialised object, not characters.
            if (status.toString().toByteArray().size > Ext.MAX_STATUS_BYTES) {
                log("${e.id}: status over ${Ext.MAX_STATUS_BYTES} bytes, left out")
                continue
            }
            out.put(e.id, status)
        }
        return out.takeIf { it.length() > 0 }
    }

    // ── accounting + debug screen input ────────────────────────────────────

    private val counts = ConcurrentHashMap<String, Int>()
    private fun count(what: String) { counts.merge(what, 1) { a, b -> a + b } }

    @Throws(JSONException::class)
    fun debug(): JSONObject {
        val out = JSONObject()
        out.put("extensions", JSONArray(exts.map { e ->
            JSONObject()
                .put("id", e.id)
                .put("versions", JSONArray(e.versions))
                .put("types", JSONArray(e.types.sorted()))
                .put("on", e.id !in disabled)
                .put("failures", failures[e.id] ?: 0)
        }))
        out.put("caps", capsJson())
        out.put("links", JSONArray(peers.entries.map { (link, p) ->
            JSONObject()
                .put("peer", link.peerName)
                .put("kind", link.peerKind)
                .put("transport", link.transport)
                .put("caps", JSONArray(p.caps.flatMap { (id, vs) ->
                    vs.sorted().map { "$id/$it" }
                }.sorted()))
                .put("agreed", JSONObject(p.agreed.toMap()))
        }))
        out.put("counts", JSONObject(counts.toMap()))
        return out
    }

    /** Token bucket: roughly `rate` per second, bursting to `burst`. Thread-safe. */
    private class Bucket(private val rate: Int, private val burst: Int) {
        private var tokens = burst.toDouble()
        private var at = Long.MIN_VALUE

        @Synchronized
        fun take(now: Long): Boolean {
            if (at != Long.MIN_VALUE) {
                // Elapsed milliseconds times rate/1000 become tokens, capped at burst; at 20/s,
                // 100 ms refills 2 tokens. A clock that steps back adds nothing instead of
                // draining. The first call only records the time, so a new bucket starts full at
                // 40.
                tokens = minOf(burst.toDouble(), tokens + (now - at).coerceAtLeast(0) * rate / 1000.0)
            }
            at = now
            if (tokens < 1.0) return false
            tokens -= 1.0
            return true
        }
    }

    companion object {
        /**
         * Floor for extension-issued request ids, keeping them out of the
         * range the core uses.
         */
        const val FIRST_ID = 1 shl 30

        private const val MAX_PENDING = 256

        /**
         * "x" then at least two labels: "x.a.b" matches, "x.a" does not.
         */
        private val ID = Regex("""^x(\.[a-z0-9][a-z0-9-]*){2,}$""")
        private const val LABEL = "[a-z0-9][a-z0-9-]*"
        private val ONE_LABEL = Regex("^$LABEL$")

        //region pure helpers

        /** A type an extension may USE: anything in its namespace. Core types
         *  are never extension types — an extension can neither handle nor
         *  replace one. */
        fun isExtensionType(t: String): Boolean = t.startsWith(Ext.PREFIX)

        /** `x.` + ≥ 2 labels, lowercase reverse-dns ASCII, capped — a
         *  name that travels in `caps` must not be able to make that line
         *  arbitrarily long. */
        fun validId(id: String): Boolean = id.length <= Ext.MAX_ID && ID.matches(id)

        fun validType(t: String, id: String): Boolean = t.length <= Ext.MAX_TYPE && when {
            t == id -> true
            // Exactly one label after the id: for "x.a.b", "x.a.b.ping" passes and "x.a.b.p.q"
            // does not.
            t.startsWith("$id.") -> ONE_LABEL.matches(t.substring(id.length + 1))
            else -> false
        }

        /** `"<id>/<n>"` — the split is at the LAST slash, because a reverse-dns
         *  name has none while a hostile one might. */
        fun parseCap(s: String): Pair<String, Int>? {
            // lastIndexOf returns -1 with no slash and 0 for a leading slash; both leave no id.
            // "x.a.b/2" gives ("x.a.b", 2).
            val i = s.lastIndexOf('/')
            if (i <= 0 || s.length > 64) return null
            val id = s.substring(0, i)
            // Versions below 1 are rejected.
            val n = s.substring(i + 1).toIntOrNull() ?: return null
            return if (n >= 1 && validId(id)) id to n else null
        }

        /**
         * The peer's caps as id → versions. Parsed defensively: at most 64
         * entries are read, and anything that is not a well-formed cap
         * string is skipped.
         */
        fun parseCaps(a: JSONArray?): Map<String, Set<Int>> {
            if (a == null) return emptyMap()
            val out = HashMap<String, MutableSet<Int>>()
            // Only the first 64 elements are read, whatever the array holds. Repeated caps
            // collapse into the version set.
            val max = a.length().coerceAtMost(Ext.MAX_CAPS)
            for (k in 0 until max) {
                val (id, n) = when (val v = a.opt(k)) {
                    is String -> parseCap(v) ?: continue
                    else -> continue
                }
                out.getOrPut(id) { HashSet() }.add(n)
            }
            return out
        }

        /** Highest shared version; `null` if the sets are disjoint or
         *  the peer said nothing about this extension. */
        fun agree(ours: List<Int>, theirs: Set<Int>?): Int? =
            theirs?.let { t -> ours.filter { it in t }.maxOrNull() }
        //endregion
    }
}
