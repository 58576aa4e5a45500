/*
 * Acts as the hub for every link: it receives each link's lifecycle events and control messages,
 * and it turns phone-side changes into messages sent to the links. onEstablished registers a
 * Connection with a HubLink in the extension registry and sends its caps. onMessage dispatches
 * each message by type and replies with re set to the request id. onClosed unregisters the link
 * and may record the central so its LE link is pulsed. Message, call, contact and SIM observers
 * feed broadcasts to targets(). A single-thread timer runs tick and pulse, and a cached pool runs
 * work that may block.
 */
package app.tether.link

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.SmsManager
import app.tether.PolTellApp
import app.tether.audio.AudioRelay
import app.tether.audio.HelperBridge
import app.tether.core.CallInfo
import app.tether.core.Ext
import app.tether.core.LinkPolicy
import app.tether.core.Message
import app.tether.core.Phone
import app.tether.core.T
import app.tether.core.ext.ExtensionRegistry
import app.tether.core.idRanges
import app.tether.core.paginate
import app.tether.data.SmsStatusReceiver
import app.tether.data.Ussd
import app.tether.ext.phoneExtensions
import app.tether.helper.MicPath
import app.tether.telecom.CallRegistry
import app.tether.telecom.FindPhone
import app.tether.telecom.RingerControl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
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
    /**
     * The registry logs to LinkLog and reads elapsedRealtime as its clock; any change it reports
     * is pushed as status to all targets.
     */
    internal val extensions = ExtensionRegistry(
        log = LinkLog::add,
        clock = elapsedRealtime,
        onStatusChanged = { pushStatus() },
    )

    /** Established links, oldest first. */
    val conns = CopyOnWriteArrayList<Connection>()
    /**
     * One HubLink for each established Connection; onMessage drops anything from a connection
     * without an entry, so a link that was never established or is already closed gets no answer.
     */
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
    /**
     * One thread runs all scheduled jobs, so tick and pulse never run at the same time.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hub-timer").apply { isDaemon = true } }
    /** Work that may block (providers, the carrier, the helper) runs off the link's thread. */
    private val work = Executors.newCachedThreadPool { r -> Thread(r, "hub-work").apply { isDaemon = true } }
    private val ussd = Ussd(app)

    /** The newest message and call-log ids, and the phone book version, already announced. */
    @Volatile private var smsSeen = app.sms.allIds().lastOrNull() ?: 0L
    /**
     * The watermarks start at the last id allIds returns, or 0 when there is none, so rows that
     * exist before the hub starts are never announced as new.
     */
    @Volatile private var callsSeen = app.callLog.allIds().lastOrNull() ?: 0L
    /**
     * A version string, compared only for equality in contactsChanged and syncPages.
     */
    @Volatile private var contactsSeen = app.contacts.version()

    /** Messages being sent, by request: the link that asked and its message id. */
    private val smsPending = ConcurrentHashMap<Int, Pair<Connection, Int?>>()
    /**
     * Request numbers also build the PendingIntent request codes req * MAX_PARTS + part, so codes
     * stay distinct across requests only while a message has fewer than MAX_PARTS parts.
     */
    private val smsRequests = AtomicInteger()

    /** Centrals whose session dropped, by address: their key and when, to pulse their LE link. */
    private val dropped = ConcurrentHashMap<String, Pair<ByteArray, Long>>()
    /**
     * Time of the last pulse for each address; a missing entry counts as 0, so the first pulse
     * after a drop is not held back.
     */
    private val pulsedAt = ConcurrentHashMap<String, Long>()

    /** The link that answered, dialed or took the call: the call's audio goes there. */
    @Volatile private var owner: Connection? = null

    /**
     * Extensions are all registered before start. Each observer hands its query to the work pool
     * instead of running it on the calling thread.
     */
    init {
        phoneExtensions(app).forEach { extensions.register(it) }
        extensions.start()
        app.sims.watch { pushStatus() }
        app.sms.observe { work.execute { newSms() } }
        app.callLog.observe { work.execute { callsChanged() } }
        app.contentResolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                // This observer runs on the main looper, so the contacts query is moved to the
                // work pool to keep the main thread free.
                override fun onChange(selfChange: Boolean) { work.execute { contactsChanged() } }
            })
        CallRegistry.addListener { callState(it) }
        finder.onChange = { on -> broadcast(Message(T.PHONE_FINDING, JSONObject().put("on", on))) }
        // runCatching matters here: a scheduled executor cancels all later runs of a fixed-delay
        // job once one run throws. tick first runs 15 s after construction and then 15 s after
        // each run ends.
        timer.scheduleWithFixedDelay({ runCatching { tick() } }, IDLE_CHECK_S, IDLE_CHECK_S, TimeUnit.SECONDS)
        timer.scheduleWithFixedDelay({ runCatching { pulse() } }, LinkPolicy.PULSE_SOON_EVERY_S, LinkPolicy.PULSE_SOON_EVERY_S, TimeUnit.SECONDS)
        // VPN sharing as the user left it.
        share.sharing = app.prefs.getBoolean("share_vpn", false)
        // Applies the sharing state just restored from preferences, which defaults to off.
        share.refresh()
    }

    /** The link the main screen shows: the newest one up. */
    val conn: Connection? get() = conns.lastOrNull { it.isUp }

    /**
     * With no exclusive set, every transport is admitted.
     */
    private fun admitted(c: Connection): Boolean = exclusive?.contains(c.transport) ?: true

    override fun admits(c: Connection): Boolean = admitted(c)

    /**
     * A link is dry when TestGuards says so from its transport's own dry flag, the global dry run
     * and its admission.
     */
    fun dry(c: Connection): Boolean = TestGuards.isDry(c.transport.dry, dryRun, admitted(c))

    /** The links that receive broadcasts. */
    fun targets(): List<Connection> = conns.filter {
        TestGuards.receivesBroadcasts(it.isUp, admitted(it), only, it.kind, dry(it))
    }

    /**
     * Each send goes to a target as it stands when targets() is evaluated; a link that closes
     * later simply drops out of the next call.
     */
    fun broadcast(m: Message) = targets().forEach { it.send(m) }

    /**
     * Null lifts the restriction; a transport restricts admission to that transport alone.
     */
    fun setExclusive(t: Transport?) { exclusive = t?.let { setOf(it) } }

    fun setExclusiveSet(s: Set<Transport>?) { exclusive = s }

    /**
     * The kind filter changes which links are targets, so the radio's linked state and the status
     * are pushed again.
     */
    fun setOnlyKind(kind: String?) { only = kind; refresh() }

    /** A carrier connected: run a link over it. */
    fun onTransport(t: Transport) {
        LinkLog.add("transport ${t.label} from ${LinkLog.short(t.address)}")
        // The new Connection reports back through this hub as its ConnectionListener.
        Connection(t, app.keys, this).start()
    }

    /**
     * The stored name and kind are restored before the link is added, so the first status and log
     * line use them. Caps go out first so the central knows the extensions before anything else.
     * Clearing dropped stops the pulses for this address, leHold holds its LE link, and refresh
     * marks the radio linked and pushes status.
     */
    override fun onEstablished(c: Connection, newlyPaired: Boolean) {
        // A resumed link already carries the name and kind it was paired under.
        app.keys.central(c.peerKey)?.let { c.name = it.name; c.kind = it.kind }
        conns.add(c)
        val link = HubLink(c, this)
        links[c] = link
        extensions.linkUp(link)
        LinkLog.add("link up (${c.name}, ${c.transport.label}, ${if (newlyPaired) "paired" else "resumed"})")
        c.send(Message(Ext.CAPS, JSONObject().put("caps", extensions.capsJson())))
        c.transport.address?.let { dropped.remove(it) }
        leHold(c)
        refresh()
    }

    override fun onMessage(c: Connection, m: Message) {
        val link = links[c] ?: return
        when (m.t) {
            T.PING -> c.send(Message(T.PONG, m.b, re = m.id))
            // All connections with the same peer key are closed, this one included, after the key
            // is removed, so none of them can resume.
            T.UNPAIR -> {
                val key = c.peerKey ?: return
                app.keys.removeCentral(key)
                LinkLog.add("unpaired by ${c.name}")
                conns.filter { it.peerKey.contentEquals(key) }.forEach { it.close("unpaired") }
                refresh()
            }
            T.STATUS -> c.send(Message(T.STATUS, statusFor(c), re = m.id))
            // client runs first so the kind, name and codecs are in place before the pages go out.
            T.SYNC -> { client(c, m.b); sync(c, m.b) }
            T.SMS_SEND -> smsSend(c, m)
            // A missing or negative thread becomes null, and messages are then deleted by id.
            T.SMS_DELETE -> tell(c, m, T.SMS_DELETED, if (dry(c)) dryAck() else
                applySmsDelete(longs(m.b.optJSONArray("ids")), m.b.optLong("thread", -1).takeIf { it >= 0 }))
            // Read and unread changes get no reply; on a dry link they are ignored.
            T.SMS_READ -> if (!dry(c)) app.sms.markRead(m.b.optLong("thread", -1), m.b.optLong("upTo", -1))
            T.SMS_UNREAD -> if (!dry(c)) app.sms.markUnread(longs(m.b.optJSONArray("ids")))
            T.CALLS_DELETE -> tell(c, m, T.CALLS_DELETED, if (dry(c)) dryAck() else applyCallsDelete(longs(m.b.optJSONArray("ids"))))
            T.CONTACT_ADD, T.CONTACT_UPDATE, T.CONTACT_STAR -> work.execute { contact(c, m) }
            T.LISTS -> c.send(Message(T.LISTS, app.lists.json(), re = m.id))
            T.LISTS_SET -> tell(c, m, T.LISTS, if (dry(c)) app.lists.json().put("dry", true) else applyListsSet(m.b))
            T.USSD_SEND -> work.execute {
                val code = m.b.optString("code")
                // A negative or missing sub becomes null and is passed on as no chosen
                // subscription.
                val r = if (dry(c)) JSONObject().put("ok", false).put("err", "dry run: not sent") else
                    ussd.send(code, m.b.optInt("sub", -1).takeIf { it >= 0 })
                c.send(Message(T.USSD_RESULT, r.put("code", code), re = m.id))
            }
            T.NET_GET, T.NET_SET -> work.execute { net(c, m) }
            T.PHONE_FIND -> {
                // on defaults to true; start returns an error text or null. The reply reports
                // finder.active whether or not the request worked.
                val err = if (dry(c)) "dry run" else if (m.b.optBoolean("on", true)) finder.start() else { finder.stop(); null }
                c.send(Message(T.PHONE_FINDING, JSONObject().put("on", finder.active).apply { err?.let { put("err", it) } }, re = m.id))
            }
            T.RINGER_SET -> {
                val err = if (dry(c)) "dry run" else ringer.set(m.b.optString("mode"))
                c.send(Message(T.RINGER_RESULT, JSONObject().put("ok", err == null).put("mode", ringer.mode())
                    .put("dnd", ringer.dndAccess()).apply { err?.let { put("err", it) } }, re = m.id))
            }
            T.CALL_DIAL -> {
                val err = CallRegistry.dial(app, m.b.optString("num"), m.b.optInt("sub", -1).takeIf { it >= 0 }, dry(c))
                // A link owns a call only when the dial worked and was not dry, so audio for a dry
                // test dial does not move.
                if (err == null && !dry(c)) owner = c
                c.send(Message(T.CALL_DIALED, JSONObject().put("ok", err == null).put("num", m.b.optString("num"))
                    .apply { err?.let { put("err", it) } }, re = m.id))
            }
            // SELFTEST goes through the same dry-link gate as the call actions.
            T.CALL_ANSWER, T.CALL_REJECT, T.CALL_END, T.CALL_HOLD, T.CALL_DTMF, T.CALL_TAKE, T.SELFTEST ->
                if (callControlAllowed(c, m)) callControl(c, m)
            T.CALL_MUTE -> CallRegistry.mute(m.b.optBoolean("on", true))
            T.CALL_LIST -> c.send(Message(T.CALL_LIST, JSONObject().put("calls", JSONArray(CallRegistry.list().map { it.json() })), re = m.id))
            T.AUDIO_SET -> {
                // An unknown mic value is ignored. The reply always carries the current mic and
                // mute settings, whether or not they changed.
                if (m.b.has("mic")) MicPath.Setting.entries.firstOrNull { it.wire == m.b.optString("mic") }?.let { audio.mic = it }
                if (m.b.has("micMute")) audio.micSetting = m.b.optBoolean("micMute")
                c.send(Message(T.AUDIO_SET, JSONObject().put("mic", audio.mic.wire).put("micMute", audio.micSetting), re = m.id))
                pushStatus()
            }
            T.AUDIO_STATS -> c.send(Message(T.AUDIO_STATS, audio.stats(), re = m.id))
            Ext.CAPS -> extensions.peerCaps(link, m.b.optJSONArray("caps"))
            else -> if (!extensions.route(link, m) && m.id != null && m.t != T.ERROR) {
                c.send(Message(T.ERROR, JSONObject().put("msg", "${m.t}: ${Ext.ERR_UNKNOWN}")
                    .put("t", m.t).put("code", Ext.ERR_UNKNOWN), re = m.id))
            }
        }
    }

    /** The central's self-description in `sync`: kind and name, and the codecs it decodes. */
    private fun client(c: Connection, b: JSONObject) {
        // A missing kind or name keeps the current value. The stored central is updated so a later
        // resumed link starts with them, and leHold runs again because the kind decides whether
        // the LE link is held.
        b.optJSONObject("client")?.let { cl ->
            c.kind = cl.optString("kind", c.kind)
            c.name = cl.optString("name", c.name)
            c.peerKey?.let { app.keys.updateCentral(it, c.name, c.kind) }
            leHold(c)
        }
        // The codec list replaces the earlier one as a whole.
        b.optJSONArray("codecs")?.let { a -> c.codecs = (0 until a.length()).map { a.getString(it) } }
    }

    override fun onAudio(c: Connection, payload: ByteArray) = audio.fromCentral(c, payload)

    /**
     * The link leaves conns before refresh, so it no longer counts as a target. It stops owning
     * the call, and leHold can release its LE link. It is added to dropped only when its key is
     * still paired and holdsLe holds. holdsLe is false without a valid Bluetooth address, so the
     * !! cannot fail.
     */
    override fun onClosed(c: Connection) {
        conns.remove(c)
        lastStatus.remove(c)
        links.remove(c)?.let { extensions.linkDown(it) }
        if (owner === c) owner = null
        audio.linkDown(c)
        leHold(c)
        val key = c.peerKey
        if (key != null && app.keys.isKnown(key) && holdsLe(c)) dropped[c.transport.address!!] = key to elapsedRealtime()
        refresh()
    }

    /** The phone's status: SIMs, battery, network and the audio helper. */
    fun statusJson(): JSONObject = app.sims.status(audio.helperStatus())

    /**
     * The status is shared, plus this link's extension status under Ext.STATUS when an extension
     * gives one.
     */
    private fun statusFor(c: Connection): JSONObject = statusJson().apply {
        links[c]?.let { extensions.statusFor(it) }?.let { put(Ext.STATUS, it) }
    }

    /** Send the status to every target. */
    fun pushStatus() = pushStatus(force = true)

    /**
     * Status is compared as text per link. With force it is sent anyway but still recorded, so the
     * next unforced tick stays quiet unless something changes.
     */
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
        // The radio counts as linked while at least one link receives broadcasts.
        LinkService.running?.peripheral?.setLinked(targets().isNotEmpty())
        pushStatus()
    }

    // ── the LE link under the session ──────────────────────────────────────

    private fun holdsLe(c: Connection) = TestGuards.holdsLe(c.transport.label, c.kind,
        c.transport.address?.let(BluetoothAdapter::checkBluetoothAddress) == true)

    /** An iPhone's LE link is held while its session is up. */
    private fun leHold(c: Connection) {
        // The address !! is safe because holdsLe already needs a valid address; LinkPolicy decides
        // from isUp whether to hold or release.
        val p = LinkService.running?.peripheral ?: return
        if (!holdsLe(c)) return
        val addr = c.transport.address!!
        if (LinkPolicy.holdLeLink(c.isUp)) p.holdLe(addr) else p.releaseLe(addr)
    }

    /** High link priority while the central pulls a sync. */
    private fun pulling(c: Connection, on: Boolean) {
        // Called only around a sync, so the priority returns to normal even when the sync throws.
        if (holdsLe(c)) LinkService.running?.peripheral?.tune(c.transport.address!!, on)
    }

    /** A paired central whose session dropped is pulsed: soon after the drop often, then at the slow pace. */
    private fun pulse() {
        // Every PULSE_SOON_EVERY_S s each dropped address is checked. The entry is dropped once
        // its key is no longer paired, and skipped while a live link uses that address. Within
        // PULSE_SOON_FOR_S s of the drop the pulse interval is PULSE_SOON_EVERY_S, and
        // PULSE_EVERY_S after that, converted to milliseconds like now. Because the job itself
        // runs at the fast pace, slow pulses fall on the first run after the interval has passed.
        val p = LinkService.running?.peripheral ?: return
        val now = elapsedRealtime()
        for ((addr, d) in dropped) {
            val (key, at) = d
            if (!app.keys.isKnown(key)) { dropped.remove(addr); continue }
            if (conns.any { it.isUp && it.transport.address == addr }) continue
            val every = if (now - at < LinkPolicy.PULSE_SOON_FOR_S * 1000) LinkPolicy.PULSE_SOON_EVERY_S else LinkPolicy.PULSE_EVERY_S
            if (now - (pulsedAt[addr] ?: 0L) < every * 1000) continue
            pulsedAt[addr] = now
            p.pulseLe(addr)
        }
    }

    /** Each few seconds: the idle decision per link, and the status when it changed. */
    internal fun tick() {
        // For each live link, LinkPolicy picks KEEP, WAKE or CLOSE from the time since the last
        // receive and the time since a wake. For example, lastRx 1000 with wokeAt 900 gives no
        // wake time, since data came in after the wake. wokeAt 1200 with now 5000 gives 3800.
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
        // Advertising is checked again on every tick. Status then goes out only to links whose
        // status text changed.
        LinkService.running?.peripheral?.ensureAdvertising()
        pushStatus(force = false)
    }

    // ── calls and their audio ──────────────────────────────────────────────

    /** A call changed: its audio follows its owner, and every target hears its state. */
    private fun callState(i: CallInfo) {
        // The owner gets the audio. With no owner, the first target gets it only for a test-line
        // call. Audio stops when the registry wants none, but the owner is kept while active()
        // still lists calls.
        if (CallRegistry.wantsAudio()) {
            // A test-line call nobody claimed (placed from the phone's side) goes to the first target.
            val o = owner ?: targets().firstOrNull()?.takeIf { CallRegistry.isTestCall(app, i.cid) }
            if (o != null && o.isUp) { owner = o; audio.start(o) }
        } else {
            audio.stop()
            if (CallRegistry.active().isEmpty()) owner = null
        }
        // Each target gets the call's state in its own form, marked when another link carries the
        // audio.
        for (t in targets()) t.send(Message(T.CALL_STATE, stateFor(i, t)))
    }

    /** A call's state as [t] sees it: taken elsewhere while another link carries its audio. */
    private fun stateFor(i: CallInfo, t: Connection) = i.json().apply {
        // The flag depends on which link the audio relay sends to now, not on owner. An ended call
        // is never marked.
        val carrier = audio.target
        if (carrier != null && carrier !== t && i.state != "ended") put("elsewhere", true).put("where", carrier.name)
    }

    /** On a dry link only test calls may be touched; a refusal is answered. */
    private fun callControlAllowed(c: Connection, m: Message): Boolean {
        // TestGuards decides from the dry flag, the message type, whether each active call is a
        // test call, and whether the named cid is one.
        val ok = TestGuards.callControlAllowed(dry(c), m.t,
            CallRegistry.active().map { CallRegistry.isTestCall(app, CallRegistry.cidOf(it)) },
            CallRegistry.isTestCall(app, m.b.optString("cid")))
        if (!ok && m.id != null) c.send(Message(T.ERROR, JSONObject().put("msg", "${m.t}: refused on a dry link")
            .put("t", m.t).put("code", "dry"), re = m.id))
        return ok
    }

    private fun callControl(c: Connection, m: Message) {
        val cid = m.b.optString("cid")
        when (m.t) {
            // The owner is set before answering, so the callState that follows sends the audio to
            // this link.
            T.CALL_ANSWER -> { owner = c; CallRegistry.answer(cid) }
            T.CALL_REJECT -> CallRegistry.reject(cid)
            T.CALL_END -> CallRegistry.end(cid)
            T.CALL_HOLD -> CallRegistry.hold(cid, m.b.optBoolean("on", true))
            T.CALL_DTMF -> m.b.optString("d").firstOrNull()?.let { CallRegistry.dtmf(cid, it) }
            // The link takes the call's audio, and the state of every listed call goes to every
            // target again, so the elsewhere marks follow the move.
            T.CALL_TAKE -> {
                owner = c
                if (CallRegistry.wantsAudio()) audio.start(c)
                CallRegistry.list().forEach { i -> targets().forEach { t -> t.send(Message(T.CALL_STATE, stateFor(i, t))) } }
            }
            // The helper request can wait, so it runs on the work pool and the reply is sent from
            // there.
            T.SELFTEST -> work.execute {
                c.send(Message(T.SELFTEST_RESULT, selftest() ?: JSONObject().put("err", "the helper did not answer"), re = m.id))
            }
        }
    }

    /** The helper's self-test, kept as [lastSelftest]; its redirect verdicts are remembered. */
    fun selftest(): JSONObject? {
        // ensureRunning returns an error text or null. A null request result means the helper gave
        // no answer within its timeout.
        helper.ensureRunning()?.let { return JSONObject().put("err", "helper: $it") }
        val r = helper.request("selftest", 90, JSONObject()) ?: return null
        lastSelftest = r
        // Redirect verdicts go to the audio relay; refresh then pushes a status that reflects the
        // new result.
        r.optJSONObject("redirect")?.let { audio.remember(MicPath.memoryOf(it)) }
        refresh()
        return r
    }

    // ── the phone's data over the link ─────────────────────────────────────

    /** Answer the asking link and tell the other targets. */
    private fun tell(c: Connection, m: Message, t: String, b: JSONObject) {
        // The asker's copy carries re; the other targets get the same body with no re.
        c.send(Message(t, b, re = m.id))
        targets().filter { it !== c }.forEach { it.send(Message(t, b)) }
    }

    /**
     * Has the same shape as applySmsDelete's answer, with nothing deleted.
     */
    private fun dryAck() = JSONObject().put("ids", JSONArray()).put("deleted", 0).put("dry", true)

    /**
     * A null array gives an empty list.
     */
    private fun longs(a: JSONArray?): List<Long> = (0 until (a?.length() ?: 0)).map { a!!.getLong(it) }

    private fun blocked(number: String) = app.lists.isBlocked(number)

    /** [items] in pages that fit a record, each page as `{items: [...]}` plus [extra]. */
    private fun <I> pages(c: Connection, t: String, items: List<I>, weight: (I) -> Int, json: (I) -> JSONObject,
                          extra: JSONObject.() -> Unit = {}) =
        paginate(items, PAGE_WEIGHT, weight).forEach { page ->
            c.send(Message(t, JSONObject().put("items", JSONArray(page.map(json))).apply(extra)))
        }

    /** Items already in their JSON form, weighed by their size. */
    private fun jsonPages(c: Connection, t: String, items: List<JSONObject>) = pages(c, t, items, { it.toString().length }, { it })

    /**
     * The contact name is added only when the address matches one.
     */
    private fun smsJson(s: app.tether.core.Sms) = s.json().apply { app.contacts.nameFor(s.addr)?.let { put("name", it) } }

    /** What changed since the central's watermarks, what it should drop, then the lists. */
    private fun sync(c: Connection, b: JSONObject) {
        // High priority is turned off in finally, so a failed sync does not leave it on.
        pulling(c, true)
        try { syncPages(c, b) } finally { pulling(c, false) }
    }

    private fun syncPages(c: Connection, b: JSONObject) {
        // Messages and calls come after the central's watermarks, ascending, with at most SYNC_CAP
        // per query; blocked rows are removed after the cap, so a page can hold fewer. Contacts go
        // out only when the versions differ. SYNC_IDS lists ranges of every id still on the phone,
        // so the central can drop the rest, and the lists come last.
        val sms = app.sms.query("_id > ?", arrayOf(b.optLong("sms", 0).toString()), "_id ASC", SYNC_CAP)
            .filterNot { blocked(it.addr) }
        jsonPages(c, T.SMS_BATCH, sms.map(::smsJson))
        val calls = app.callLog.since(b.optLong("calls", 0), SYNC_CAP).filterNot { blocked(it.num) }
        jsonPages(c, T.CALLS_BATCH, calls.map { it.json() })
        val v = app.contacts.version()
        if (b.optString("contacts") != v) contacts(c, v)
        c.send(Message(T.SYNC_IDS, JSONObject().put("sms", idRanges(app.sms.allIds())).put("calls", idRanges(app.callLog.allIds()))))
        c.send(Message(T.LISTS, app.lists.json()))
    }

    private fun contacts(c: Connection, version: String) =
        pages(c, T.CONTACTS_BATCH, app.contacts.all(), { it.weight() }, { it.json() }) { put("version", version) }

    /**
     * Synchronized so that two observer runs on the pool cannot read the same watermark and
     * broadcast the same rows twice. The watermark also moves past blocked messages, so they are
     * never announced later. Anything past SYNC_CAP is picked up by the next call.
     */
    @Synchronized private fun newSms() {
        val fresh = app.sms.query("_id > ?", arrayOf(smsSeen.toString()), "_id ASC", SYNC_CAP)
        fresh.lastOrNull()?.let { smsSeen = it.id }
        fresh.filterNot { blocked(it.addr) }.forEach { broadcast(Message(T.SMS_NEW, smsJson(it))) }
    }

    /**
     * SYNC_IDS goes to each target even when no new call is shown, so deletions in the call log
     * still reach the centrals.
     */
    @Synchronized private fun callsChanged() {
        val fresh = app.callLog.since(callsSeen, SYNC_CAP)
        fresh.lastOrNull()?.let { callsSeen = it.id }
        val shown = fresh.filterNot { blocked(it.num) }.map { it.json() }
        val ids = JSONObject().put("calls", idRanges(app.callLog.allIds()))
        for (c in targets()) {
            if (shown.isNotEmpty()) jsonPages(c, T.CALLS_BATCH, shown)
            c.send(Message(T.SYNC_IDS, ids))
        }
    }

    /**
     * Contacts are sent again only when the version changed since the last announcement.
     */
    @Synchronized private fun contactsChanged() {
        val v = app.contacts.version()
        if (v == contactsSeen) return
        contactsSeen = v
        targets().forEach { contacts(it, v) }
    }

    /**
     * The pending entry is registered before sending, so a report that arrives at once finds it.
     * Each part gets its own PendingIntent with code req * MAX_PARTS + i, so request 3, part 1
     * gets code 301. Only the final part carries last = true. If sending throws, the entry is
     * removed and the failure is answered.
     */
    private fun smsSend(c: Connection, m: Message) {
        fun result(b: JSONObject) = c.send(Message(T.SMS_RESULT, b, re = m.id))
        val to = m.b.optString("to"); val body = m.b.optString("body")
        if (to.isBlank() || body.isEmpty()) return result(JSONObject().put("ok", false).put("err", "a number and a text are needed"))
        val sub = app.sims.resolveSub(m.b.optInt("sub", -1).takeIf { it >= 0 }, forSms = true)
        if (dry(c)) return result(JSONObject().put("ok", true).put("status", "dry run").apply { sub?.let { put("sub", it) } })
        val req = smsRequests.incrementAndGet()
        smsPending[req] = c to m.id
        try {
            val sm = app.getSystemService(SmsManager::class.java).let { if (sub != null) it.createForSubscriptionId(sub) else it }
            val parts = sm.divideMessage(body)
            fun reports(action: String) = ArrayList(parts.indices.map { i ->
                PendingIntent.getBroadcast(app, req * MAX_PARTS + i, Intent(action).setClass(app, SmsStatusReceiver::class.java)
                    .putExtra("req", req).putExtra("last", i == parts.size - 1), PendingIntent.FLAG_IMMUTABLE)
            })
            sm.sendMultipartTextMessage(to, null, parts, reports(SMS_SENT), reports(SMS_DELIVERED))
        } catch (t: Throwable) {
            smsPending.remove(req)
            result(JSONObject().put("ok", false).put("status", "failed").put("err", t.message ?: t.javaClass.simpleName))
        }
    }

    /** A sent or delivered report for request [req] goes to the link that asked. */
    fun smsResult(req: Int, ok: Boolean, status: String, err: String?) {
        // A successful sent report keeps the entry so the later delivered report still finds the
        // asker. A failure or a delivery removes it, and an unknown req is ignored.
        val (c, id) = (if (!ok || status == "delivered") smsPending.remove(req) else smsPending[req]) ?: return
        c.send(Message(T.SMS_RESULT, JSONObject().put("ok", ok).put("status", status).apply { err?.let { put("err", it) } }, re = id))
    }

    /**
     * Each phone needs n; a missing n throws, and contact turns that into an error reply. type
     * defaults to mobile, and label is null when absent.
     */
    private fun phones(a: JSONArray?): List<Phone> = (0 until (a?.length() ?: 0)).map { i ->
        val p = a!!.getJSONObject(i)
        Phone(p.getString("n"), p.optString("type", "mobile"), if (p.has("label")) p.getString("label") else null)
    }

    private fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

    /**
     * add returns an id, with -1 as failure. update returns an error text or null, and put with a
     * null err leaves no err key. setStarred counts as ok at zero or more. Any exception becomes
     * ok false with its message.
     */
    private fun contact(c: Connection, m: Message) {
        val b = m.b; val dry = dry(c)
        val out = JSONObject()
        runCatching {
            when (m.t) {
                T.CONTACT_ADD -> app.contacts.add(b.optString("name"), phones(b.optJSONArray("phones")), strings(b.optJSONArray("emails")), dry)
                    .let { out.put("ok", it != -1L).put("id", it) }
                T.CONTACT_UPDATE -> app.contacts.update(b.optLong("id", -1), b.optString("name"), phones(b.optJSONArray("phones")),
                    strings(b.optJSONArray("emails")), dry).let { err -> out.put("ok", err == null).put("id", b.optLong("id", -1)).put("err", err) }
                else -> app.contacts.setStarred(b.optLong("id", -1), b.optBoolean("on", true), dry)
                    .let { out.put("ok", it >= 0).put("id", b.optLong("id", -1)) }
            }
        }.onFailure { out.put("ok", false).put("err", it.message ?: it.javaClass.simpleName) }
        if (dry) out.put("dry", true)
        c.send(Message(T.CONTACT_RESULT, out, re = m.id))
    }

    /**
     * TestGuards names the switch. A NET_SET without one is refused. share is handled here without
     * the helper. A null switch, as a get leaves it, reads the helper's state. A switch call that
     * returns null falls back to reading the state, then to an error. Every reply carries the
     * share state.
     */
    private fun net(c: Connection, m: Message) {
        val on = m.b.optBoolean("on")
        val sw = TestGuards.netSwitch(m.t, dry(c), m.b.optString("what").takeIf { it.isNotEmpty() })
        val refused = m.t == T.NET_SET && sw == null
        val st = if (refused) JSONObject().put("err", if (dry(c)) "dry run: nothing switched" else "unknown switch")
        else if (sw == "share") { setShare(on); JSONObject() }
        else helper.ensureRunning()?.let { JSONObject().put("err", "helper: $it") } ?: run {
            when (sw) {
                null -> null
                "airplane" -> setAirplane(on)
                "dataSub" -> helper.net("dataSub", on = true, sub = m.b.optInt("sub", -1))
                "rat" -> helper.net(extra = JSONObject().put("what", "rat").put("slot", m.b.optInt("slot", -1)).put("mode", m.b.optString("mode")))
                else -> helper.net(sw, on)
            } ?: helper.net() ?: JSONObject().put("err", "the helper did not answer")
        }
        c.send(Message(T.NET_STATE, st.put("share", share.sharing), re = m.id))
    }

    /** Share the phone's VPN with tethered devices, and remember it. */
    private fun setShare(on: Boolean) {
        // The preference is saved so the next hub start restores the choice.
        share.sharing = on
        app.prefs.edit().putBoolean("share_vpn", on).apply()
        share.refresh()
    }

    /** Airplane mode through the helper; its network state, or null when it did not answer. */
    fun setAirplane(on: Boolean): JSONObject? = helper.net("airplane", on)

    /** Delete messages (or a conversation); the ids gone, for the centrals to drop. */
    fun applySmsDelete(ids: List<Long>, thread: Long?): JSONObject {
        // A conversation's ids are read before deleting, since afterwards they are gone. The ids
        // are reported only when at least one row was deleted.
        val gone = if (thread != null) app.sms.idsIn(thread) else ids
        val n = app.sms.delete(ids, thread)
        return JSONObject().put("ids", JSONArray(if (n > 0) gone else emptyList())).put("deleted", n)
            .apply { thread?.let { put("thread", it) } }
    }

    fun applyCallsDelete(ids: List<Long>): JSONObject {
        // The requested ids are reported as a whole once any row went, without checking each one.
        val n = app.callLog.delete(ids)
        return JSONObject().put("ids", JSONArray(if (n > 0) ids else emptyList())).put("deleted", n)
    }

    /** Block a number or mute a conversation; the lists, with where a block went. */
    fun applyListsSet(b: JSONObject): JSONObject {
        // block returns where the block went and mute returns nothing; for an unknown list the
        // error text is returned as where.
        val on = b.optBoolean("on", true)
        val where = when (b.optString("what")) {
            "block" -> app.lists.setBlocked(b.optString("num"), on)
            "mute" -> { app.lists.setMuted(b.optLong("thread", -1), on); null }
            else -> "error: unknown list ${b.optString("what")}"
        }
        return app.lists.json().apply { where?.let { put("where", it) } }
    }

    companion object {
        /**
         * Seconds between idle checks in tick.
         */
        private const val IDLE_CHECK_S = 15L
        /** A page's weight, inside the 65000-byte record limit. */
        private const val PAGE_WEIGHT = 48_000
        /**
         * The most rows one sync or change query returns.
         */
        private const val SYNC_CAP = 5000
        private const val MAX_PARTS = 100
        const val SMS_SENT = "app.tether.SMS_sent"
        const val SMS_DELIVERED = "app.tether.SMS_delivered"
        /**
         * A global dry-run flag. dry(c) combines it with each transport's own dry flag and its
         * admission.
         */
        @Volatile private var dry = false
        /** Every admitted link runs dry: nothing on the phone is touched. */
        val dryRun: Boolean get() = dry
        fun setDryRun(on: Boolean) { dry = on }
    }
}
