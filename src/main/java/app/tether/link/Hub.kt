package app.tether.link

import app.tether.PolTellApp
import app.tether.audio.AudioRelay
import app.tether.audio.HelperBridge
import app.tether.core.Ext
import app.tether.core.LinkPolicy
import app.tether.core.Message
import app.tether.core.T
import app.tether.core.ext.ExtensionRegistry
import app.tether.ext.phoneExtensions
import app.tether.telecom.FindPhone
import app.tether.telecom.RingerControl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The centre: every [Connection] reports here. Admits links, answers the
 * central's control messages, broadcasts phone events to the targets and hosts
 * the extensions.
 */
class Hub(private val app: PolTellApp) : ConnectionListener {
    val helper = HelperBridge(app)
    val audio = AudioRelay(app, this)
    val share = ShareProxy(app)
    val finder = FindPhone(app)
    val ringer = RingerControl(app)
    internal val extensions = ExtensionRegistry(
        log = LinkLog::add,
        clock = elapsedRealtime,
        onStatusChanged = { pushStatus() },
    )

    /** Established links, oldest first. */
    val conns = CopyOnWriteArrayList<Connection>()
    private val links = ConcurrentHashMap<Connection, HubLink>()

    /** The last self-test the helper reported. */
    @Volatile var lastSelftest: JSONObject? = null

    /** Serve only centrals of this kind (null: all). */
    @Volatile private var only: String? = null
    val onlyKind: String? get() = only

    /** While set, only these transports are admitted; any other gets BUSY. */
    @Volatile private var exclusive: Set<Transport>? = null

    /** The status last pushed to each link, to push again only on a change. */
    private val lastStatus = ConcurrentHashMap<Connection, String>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hub-timer").apply { isDaemon = true } }

    init {
        phoneExtensions(app).forEach { extensions.register(it) }
        extensions.start()
        app.sims.watch { pushStatus() }
        timer.scheduleWithFixedDelay({ runCatching { tick() } }, IDLE_CHECK_S, IDLE_CHECK_S, TimeUnit.SECONDS)
    }

    /** The link the main screen shows: the newest one up. */
    val conn: Connection? get() = conns.lastOrNull { it.isUp }

    private fun admitted(c: Connection): Boolean = exclusive?.contains(c.transport) ?: true

    override fun admits(c: Connection): Boolean = admitted(c)

    fun dry(c: Connection): Boolean = TestGuards.isDry(c.transport.dry, dryRun, admitted(c))

    /** The links that receive broadcasts. */
    fun targets(): List<Connection> = conns.filter {
        TestGuards.receivesBroadcasts(it.isUp, admitted(it), only, it.kind, dry(it))
    }

    fun broadcast(m: Message) = targets().forEach { it.send(m) }

    fun setExclusive(t: Transport?) { exclusive = t?.let { setOf(it) } }

    fun setExclusiveSet(s: Set<Transport>?) { exclusive = s }

    fun setOnlyKind(kind: String?) { only = kind; refresh() }

    /** A carrier connected: run a link over it. */
    fun onTransport(t: Transport) {
        LinkLog.add("transport ${t.label} from ${LinkLog.short(t.address)}")
        Connection(t, app.keys, this).start()
    }

    override fun onEstablished(c: Connection, newlyPaired: Boolean) {
        // A resumed link already carries the name and kind it was paired under.
        app.keys.central(c.peerKey)?.let { c.name = it.name; c.kind = it.kind }
        conns.add(c)
        val link = HubLink(c, this)
        links[c] = link
        extensions.linkUp(link)
        LinkLog.add("link up (${c.name}, ${c.transport.label}, ${if (newlyPaired) "paired" else "resumed"})")
        c.send(Message(Ext.CAPS, JSONObject().put("caps", extensions.capsJson())))
        refresh()
    }

    override fun onMessage(c: Connection, m: Message) {
        val link = links[c] ?: return
        when (m.t) {
            T.PING -> c.send(Message(T.PONG, m.b, re = m.id))
            T.UNPAIR -> {
                val key = c.peerKey ?: return
                app.keys.removeCentral(key)
                LinkLog.add("unpaired by ${c.name}")
                conns.filter { it.peerKey.contentEquals(key) }.forEach { it.close("unpaired") }
                refresh()
            }
            T.STATUS -> c.send(Message(T.STATUS, statusFor(c), re = m.id))
            T.SYNC -> client(c, m.b)
            Ext.CAPS -> extensions.peerCaps(link, m.b.optJSONArray("caps"))
            else -> if (!extensions.route(link, m) && m.id != null && m.t != T.ERROR) {
                c.send(Message(T.ERROR, JSONObject().put("msg", "${m.t}: ${Ext.ERR_UNKNOWN}")
                    .put("t", m.t).put("code", Ext.ERR_UNKNOWN), re = m.id))
            }
        }
    }

    /** The central's self-description in `sync`: kind and name, and the codecs it decodes. */
    private fun client(c: Connection, b: JSONObject) {
        b.optJSONObject("client")?.let { cl ->
            c.kind = cl.optString("kind", c.kind)
            c.name = cl.optString("name", c.name)
            c.peerKey?.let { app.keys.updateCentral(it, c.name, c.kind) }
        }
        b.optJSONArray("codecs")?.let { a -> c.codecs = (0 until a.length()).map { a.getString(it) } }
    }

    override fun onAudio(c: Connection, payload: ByteArray) = audio.fromCentral(c, payload)

    override fun onClosed(c: Connection) {
        conns.remove(c)
        lastStatus.remove(c)
        links.remove(c)?.let { extensions.linkDown(it) }
        refresh()
    }

    /** The phone's status: SIMs, battery, network and the audio helper. */
    fun statusJson(): JSONObject = app.sims.status(audio.helperStatus())

    private fun statusFor(c: Connection): JSONObject = statusJson().apply {
        links[c]?.let { extensions.statusFor(it) }?.let { put(Ext.STATUS, it) }
    }

    /** Send the status to every target. */
    fun pushStatus() = pushStatus(force = true)

    private fun pushStatus(force: Boolean) {
        for (c in targets()) {
            val st = statusFor(c)
            val s = st.toString()
            if (!force && lastStatus[c] == s) continue
            lastStatus[c] = s
            c.send(Message(T.STATUS, st))
        }
    }

    /** Re-sync the radio's linked state and the centrals' status with the links. */
    fun refresh() {
        LinkService.running?.peripheral?.setLinked(targets().isNotEmpty())
        pushStatus()
    }

    /** Each few seconds: the idle decision per link, and the status when it changed. */
    internal fun tick() {
        val now = elapsedRealtime()
        for (c in conns) {
            if (!c.isUp) continue
            // A wake counts only while nothing has come in since it.
            val sinceWake = c.wokeAt.takeIf { it > 0 && it >= c.lastRx }?.let { now - it }
            when (LinkPolicy.idle(now - c.lastRx, sinceWake)) {
                LinkPolicy.Idle.KEEP -> {}
                LinkPolicy.Idle.WAKE -> {
                    c.wokeAt = now
                    LinkLog.add("idle: waking ${c.name}")
                    c.transport.address?.let { LinkService.running?.peripheral?.wake(it) }
                }
                LinkPolicy.Idle.CLOSE -> {
                    c.close("idle")
                    c.transport.address?.let { LinkService.running?.peripheral?.closeLeConnection(it) }
                }
            }
        }
        pushStatus(force = false)
    }

    fun selftest(): JSONObject? = TODO("Calls and their audio: call control over the link, the app-side audio path, CallActivity")

    fun setAirplane(on: Boolean): JSONObject? = TODO("Hub and SmsRepo: messages, call log, contacts, lists and phone controls over the link")

    fun applySmsDelete(ids: List<Long>, thread: Long?): JSONObject = TODO("Hub and SmsRepo: messages, call log, contacts, lists and phone controls over the link")

    fun applyCallsDelete(ids: List<Long>): JSONObject = TODO("Hub and SmsRepo: messages, call log, contacts, lists and phone controls over the link")

    fun applyListsSet(b: JSONObject): JSONObject = TODO("Hub and SmsRepo: messages, call log, contacts, lists and phone controls over the link")

    fun smsResult(req: Int, ok: Boolean, status: String, err: String?): Unit = TODO("Hub and SmsRepo: messages, call log, contacts, lists and phone controls over the link")

    companion object {
        private const val IDLE_CHECK_S = 15L
        @Volatile private var dry = false
        /** Every admitted link runs dry: nothing on the phone is touched. */
        val dryRun: Boolean get() = dry
        fun setDryRun(on: Boolean) { dry = on }
    }
}
