package app.tether.link

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.BlockedNumberContract
import android.provider.ContactsContract
import android.util.Log
import app.tether.PolTellApp
import app.tether.adb.Adb
import app.tether.adb.AdbPairing
import app.tether.audio.OpusCodec
import app.tether.core.AudioFrame
import app.tether.core.CentralHandshake
import app.tether.core.Message
import app.tether.core.P256
import app.tether.core.Phone
import app.tether.core.Proto
import app.tether.core.Record
import app.tether.core.RecordReader
import app.tether.core.ext.EchoExtension
import app.tether.data.ContactsRepo
import app.tether.data.UssdCode
import app.tether.helper.MicPath
import app.tether.telecom.CallRegistry
import app.tether.telecom.TestConnectionService
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adb-triggered development commands, run in the background. The result is
 * returned as the broadcast result data so `adb shell am broadcast` shows it.
 *
 * Commands (--es cmd <name>), among others:
 *  - pair_code: open pairing and return the pairing code.
 *  - forget_kind: remove all paired clients of --es kind <kind>.
 *  - probe: send a probe request to the helper.
 *  - inject_ms: --es ms 20..200 sets the inject_ms preference; absent clears it.
 *  - state: return service, hub status and call count.
 *  - loopback: pair an in-process client over memory (no Bluetooth) in dry
 *    run and send sync/sms.send/call.dial/contact.add/ping over it.
 *  - loopback_call / loopback_handover: drive a test call with in-memory clients.
 *  - test_sms / test_call / test_contact: insert test data into the system
 *    provider; --es num must be a test number.
 *  - test_sms_delete / test_call_delete: delete test rows again; the deletion
 *    is applied locally and broadcast.
 *  - net: --es what <setting>, optional --es on on|off, through the helper.
 *  - linklog: recent link log lines; --es n <count>.
 *  - share: set sharing (--es on on|off), loopback (--es on loopback|
 *    noloopback), or read state. Returns the interfaces seen.
 *  - mic: --es on <wire> selects the mic path; returns mic state.
 *  - adb_pair / adb_pair_clear / adb_shell: wireless-debugging pairing
 *    (--es code, six digits), clearing its notification, and a shell command.
 */
class DebugReceiver : BroadcastReceiver() {
    private fun isTestNumber(n: String): Boolean = TestGuards.isTestNumber(n)

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as PolTellApp
        val cmd = intent.getStringExtra("cmd") ?: "state"
        // Do not block the receiver; the pending result is finished from the worker.
        val pending = goAsync()
        Thread {
            try {
                val result = run(app, cmd, intent).trim().replace("\n", " | ")
                // pair_code and helper_cmd output is not logged.
                val loggedValue =
                    if (cmd in setOf("pair_code", "helper_cmd")) "(${result.length} chars, not logged)"
                    else result
                Log.i(TAG, "debug $cmd: $loggedValue")
                pending.resultData = result
            } catch (t: Throwable) {
                Log.e(TAG, "debug $cmd failed", t)
                pending.resultData = "error: $t"
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun extEcho(app: PolTellApp, data: String?): String {
        val echo = app.hub.extensions.extensions.filterIsInstance<EchoExtension>().firstOrNull()
            ?: return "echo not registered"
        val results = LinkedBlockingQueue<EchoExtension.Result>()
        echo.onResult = { results.put(it) }
        try {
            val sent = app.hub.extensions.sessions(echo)
                .count { echo.ping(it, data) != null }
            val got = mutableListOf<EchoExtension.Result>()
            repeat(sent) { got.add(results.poll(3, TimeUnit.SECONDS) ?: return@repeat) }
            return "sent $sent, answered ${got.size}" + got.joinToString("") { r ->
                r.error?.let { "; error $it" }
                    ?: "; rtt ${r.rttMs} ms, offset ${r.offsetMs} ms, via ${r.via}, ${r.bytes} bytes"
            }
        } finally {
            echo.onResult = null
        }
    }

    private fun run(app: PolTellApp, cmd: String, intent: Intent): String = when (cmd) {
        "sms_read" -> {
            val thread = intent.getStringExtra("thread")?.toLongOrNull() ?: -1L
            val upTo = intent.getStringExtra("upTo")?.toLongOrNull() ?: -1L
            val pending = app.sms.unreadCount(thread, upTo)
            var marked = if (pending == 0) 0 else app.sms.markRead(thread, upTo)
            var granted = ""
            // Nothing got marked: allow SMS writes through adb and try again.
            if (pending > 0 && marked <= 0) {
                granted = " granted=" + Adb.allowSmsWrite(app).trim()
                marked = app.sms.markRead(thread, upTo)
            }
            "pending=$pending marked=$marked$granted left=${app.sms.unreadCount(thread, upTo)}"
        }
        "ussd_test" -> {
            // Validity check only; nothing is sent.
            val code = intent.getStringExtra("code") ?: ""
            val result = "valid=${UssdCode.valid(code)} sent=false"
            Log.i(TAG, "ussd_test (dry) $result")
            result
        }
        "helper_quit" -> {
            // Asks the helper to quit.
            if (app.hub.helper.quit()) "quit sent" else "helper not connected"
        }
        "helper_cmd" -> {
            app.hub.helper.launchCommand()
        }
        "phone_find" -> {
            // Starts or stops the find-my-phone ring.
            if (intent.getStringExtra("on") == "on") app.hub.finder.start() ?: "ringing"
            else { app.hub.finder.stop(); "stopped" }
        }
        "airplane" -> {
            app.hub.helper.ensureRunning()?.let { return "helper: $it" }
            app.hub.setAirplane(intent.getStringExtra("on") == "on").toString()
        }
        "net_datasub" -> {
            app.hub.helper.ensureRunning()?.let { return "helper: $it" }
            app.hub.helper.net("dataSub", on = true, sub = intent.getStringExtra("sub")?.toIntOrNull())
                .toString()
        }
        "net" -> {
            app.hub.helper.ensureRunning()?.let { return "helper: $it" }
            app.hub.helper.net(
                intent.getStringExtra("what"),
                on = intent.getStringExtra("on") == "on",
            ).toString()
        }
        "drop" -> {
            // Closes every live connection without unpairing.
            val up = app.hub.conns.filter { it.isUp }
            up.forEach { it.close("dropped by test") }
            "dropped ${up.size}"
        }
        "pair_code" -> {
            app.keys.openPairing().encode()
        }
        "linklog" -> {
            val count = intent.getStringExtra("n")?.toIntOrNull() ?: 120
            LinkLog.tail(count)
        }
        "state" -> {
            val svc = LinkService.running?.debugState() ?: JSONObject().put("service", false)
            val st = app.hub.statusJson()
            // SIM numbers are left out of this output.
            st.optJSONArray("sims")?.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.remove("number")
            }
            svc.put("status", st).put("calls", CallRegistry.list().size).toString()
        }
        "inject_ms" -> {
            // --es ms 20..200; absent clears it.
            val ms = intent.getStringExtra("ms")?.toIntOrNull()
            app.prefs.edit().apply { if (ms == null) remove("inject_ms") else putInt("inject_ms", ms.coerceIn(20, 200)) }.apply()
            "inject_ms=${app.prefs.getInt("inject_ms", 40)}"
        }
        "mic" -> {
            // --es on <wire> selects the mic path; returns the mic state.
            intent.getStringExtra("on")?.let { v ->
                MicPath.Setting.entries.firstOrNull { it.wire == v }?.let { app.hub.audio.mic = it }
            }
            app.hub.pushStatus()
            "mic=${app.hub.audio.mic.wire} redirect=${MicPath.memoryJson(app.hub.audio.redirectMemory())} " +
                "mute=${app.hub.audio.memory()?.wire ?: "none"} " +
                "helper=${app.hub.audio.helperStatus()} " +
                "micReport=${app.hub.helper.lastMic} uplink=${app.hub.helper.lastUplink}"
        }
        "fake_outgoing" -> {
            // Dials out on the test line; refused while a client that would show it is connected.
            val kinds = app.hub.targets().map { it.kind }
            if (!TestGuards.fakeCallAllowed(kinds, intent.getStringExtra("allow"))) {
                "refused: an iPhone would show it; add --es allow iphone"
            } else {
                TestConnectionService.dialOut(app, "+10000000009")
                "dialing on the test line"
            }
        }
        "fake_incoming" -> {
            // Rings a test call in; refused while a client that would ring is connected.
            val kinds = app.hub.targets().map { it.kind }
            if (!TestGuards.fakeCallAllowed(kinds, intent.getStringExtra("allow"))) {
                "refused: an iPhone would ring; add --es allow iphone to ring it on purpose, or use loopback_call"
            } else {
                TestConnectionService.ringIn(app, intent.getStringExtra("num") ?: "5550100")
                "ringing"
            }
        }
        "fake_end" -> {
            TestConnectionService.endCurrent()
            "ended"
        }
        "audio_stats" -> {
            "hub: down=${app.hub.audio.downFrames} up=${app.hub.audio.upFrames} " +
                "encode=%.2f ms decode=%.2f ms ".format(
                    app.hub.audio.encodeNanos / maxOf(1L, app.hub.audio.downFrames) / 1e6,
                    app.hub.audio.decodeNanos / maxOf(1L, app.hub.audio.upFrames) / 1e6,
                ) +
                "echo=%.1f ms over %d; concealed=%d; helper=${app.hub.helper.lastInfo} stats=${app.hub.helper.lastStats}".format(
                    app.hub.audio.echoNanos / maxOf(1, app.hub.audio.echoCount) / 1e6,
                    app.hub.audio.echoCount,
                    app.hub.audio.upLost,
                )
        }
        "audio_reset" -> {
            app.hub.audio.resetStats()
            "reset"
        }
        "probe" -> {
            app.hub.helper.ensureRunning()?.let { return "helper: $it" }
            app.hub.helper.request("probe").toString()
        }
        "test_sms" -> {
            val num = intent.getStringExtra("num") ?: ""
            if (!isTestNumber(num)) {
                "refused: test numbers only (+1000000000x)"
            } else {
                val id = app.sms.insertTest(num, intent.getStringExtra("body") ?: "Tether test", if (intent.getStringExtra("out") == "1") 2 else 1)
                val row = app.sms.query("_id = ?", arrayOf(id.toString()), "_id ASC", 1).firstOrNull()
                "id=$id thread=${row?.thread} blocked=${app.lists.isBlocked(num)} forwarded=${row != null && !app.lists.isBlocked(num)}"
            }
        }
        "ringer" -> {
            "mode=${app.hub.ringer.mode()} dnd=${app.hub.ringer.dndAccess()} finding=${app.hub.finder.active}"
        }
        "test_sms_delete" -> {
            val what = intent.getStringExtra("what") ?: ""
            val thread = what.removePrefix("thread:").toLongOrNull()
                .takeIf { what.startsWith("thread:") }
            val ids = when {
                thread != null -> app.sms.idsIn(thread)
                else -> listOfNotNull(what.toLongOrNull())
            }
            // Never delete a real conversation from a debug hook: every
            // targeted row must be a test number.
            val rows = ids.chunked(200).flatMap { part ->
                app.sms.query("_id IN (${part.joinToString(",")})", null, "_id ASC", 1000)
            }
            if (rows.isEmpty() || !rows.all { isTestNumber(it.addr) }) {
                "refused: not only test rows (${rows.size} rows)"
            } else {
                val ack = app.hub.applySmsDelete(if (thread != null) emptyList() else ids, thread)
                app.hub.broadcast(Message("sms.deleted", ack))
                ack.toString()
            }
        }
        "test_call_delete" -> {
            val what = intent.getStringExtra("what")?.toLongOrNull() ?: -1L
            val row = app.callLog.since(what - 1, 1).firstOrNull { it.id == what }
            if (row == null || !isTestNumber(row.num)) {
                "refused: not a test row"
            } else {
                val ack = app.hub.applyCallsDelete(listOf(what))
                app.hub.broadcast(Message("calls.deleted", ack))
                ack.toString()
            }
        }
        "test_call" -> {
            val num = intent.getStringExtra("num")
            if (num != null && isTestNumber(num)) "id=${app.callLog.insertTest(num)}"
            else "refused: test numbers only"
        }
        "test_contact" -> {
            val num = intent.getStringExtra("num")
            if (num != null && isTestNumber(num)) "id=${app.contacts.add("Tether Test", listOf(Phone(num, "mobile")), emptyList())}"
            else "refused: test numbers only"
        }
        "test_contact_delete" -> app.contacts.deleteTestContact(intent.getStringExtra("id")?.toLongOrNull() ?: -1)
        "share" -> {
            // --es on on|off switches sharing and stores it; loopback|noloopback
            // switches the test loopback.
            when (intent.getStringExtra("on")) {
                "on" -> {
                    app.hub.share.sharing = true
                    app.prefs.edit().putBoolean("share_vpn", true).apply()
                }
                "off" -> {
                    app.hub.share.sharing = false
                    app.prefs.edit().putBoolean("share_vpn", false).apply()
                }
                "loopback" -> app.hub.share.loopbackForTests = true
                "noloopback" -> app.hub.share.loopbackForTests = false
            }
            app.hub.share.refresh()
            // Interface name, up (+) or down (-), and its IPv4 address count.
            val ifs = runCatching {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .map { "${it.name}${if (it.isUp) "+" else "-"}${Collections.list(it.inetAddresses).count { a -> a is Inet4Address }}" }
            }.getOrElse { listOf("err ${it.message}") }
            "sharing=${app.hub.share.sharing} loopback=${app.hub.share.loopbackForTests} tether=${app.hub.share.tetherAddresses().map { it.first }} seen=$ifs ${app.hub.share.json()}"
        }
        "helper_start" -> app.hub.helper.ensureRunning() ?: "helper running"
        "ext" -> app.hub.extensions.debug().toString()
        "codec_bench_paced" -> codecBenchPaced()
        "ext_echo" -> extEcho(app, intent.getStringExtra("data"))
        "codec_bench" -> codecBench()
        "forget_kind" -> {
            val kind = intent.getStringExtra("kind") ?: ""
            val removed = app.keys.centrals().filter { it.kind == kind }.also {
                for (p in it) app.keys.removeCentral(p.key)
            }
            app.hub.conns.filter { it.kind == kind }.forEach { it.close("unpaired (client removed)") }
            app.hub.refresh()
            "removed ${removed.size} $kind client(s); left: ${app.keys.centrals().map { it.kind }}"
        }
        "lists" -> app.lists.json().let { j ->
            // Just the shape — real numbers stay out of captured output.
            JSONObject().put("blockedCount", j.getJSONArray("blocked").length())
                .put("muted", j.get("muted"))
                .put("system", j.get("system"))
                .toString()
        }
        "block" -> {
            // Blocks or unblocks a test number and reports the list and the system state.
            val num = intent.getStringExtra("num") ?: ""
            if (!isTestNumber(num)) {
                "refused: test numbers only"
            } else {
                val ack = app.hub.applyListsSet(JSONObject()
                    .put("what", "block").put("num", num)
                    .put("on", intent.getStringExtra("on") != "off"))
                app.hub.broadcast(Message("lists", ack))
                "where=${ack.optString("where")} count=${ack.getJSONArray("blocked").length()} " +
                    "listed=${(0 until ack.getJSONArray("blocked").length()).any { ack.getJSONArray("blocked").getString(it) == num }} " +
                    "isBlocked=${app.lists.isBlocked(num)} " +
                    "system=${runCatching { BlockedNumberContract.isBlocked(app, num) }.let { it.exceptionOrNull()?.let { e -> "err ${e.message}" } ?: it.getOrNull() }}"
            }
        }
        "star" -> {
            // Stars or unstars a contact whose numbers are all test numbers.
            val id = intent.getStringExtra("id")?.toLongOrNull() ?: -1L
            val c = app.contacts.all(false).firstOrNull { it.id == id }
            val testOnly = c != null && c.phones.isNotEmpty() &&
                c.phones.all { isTestNumber(it.n) }
            if (!testOnly) {
                "refused: test contacts only"
            } else {
                val changed = app.contacts.setStarred(id, intent.getStringExtra("on") != "off")
                "changed=$changed starred=${app.contacts.isStarred(id)}"
            }
        }
        "only" -> {
            // --es kind <kind> serves only that client kind; off or absent serves all.
            val v = intent.getStringExtra("kind")
            app.hub.setOnlyKind(v?.takeIf { it != "off" })
            "only=${app.hub.onlyKind}"
        }
        "mute" -> {
            // Mutes or unmutes a thread (--es thread <id>, --es on off).
            val ack = app.hub.applyListsSet(JSONObject()
                .put("what", "mute").put("thread", intent.getStringExtra("thread")?.toLongOrNull() ?: -1L)
                .put("on", intent.getStringExtra("on") != "off"))
            app.hub.broadcast(Message("lists", ack))
            "muted=${ack.get("muted")}"
        }
        "adb_pair" -> {
            // Wireless-debugging pairing with the six-digit code: --es code 123456.
            val code = AdbPairing.normalizeCode(intent.getStringExtra("code"))
                ?: error("--es code with 6 digits required")
            AdbPairing.start(app, code)
            "started (see the notification and the log)"
        }
        "adb_pair_clear" -> {
            // Cancels the pairing notification.
            app.getSystemService(NotificationManager::class.java).cancel(Adb.NOTIF_ADB)
            "cleared"
        }
        "adb_shell" -> {
            // Runs a shell command through adb (--es sh).
            app.adbShell(intent.getStringExtra("sh") ?: "id")
        }
        "dryrun_on" -> {
            Hub.setDryRun(true)
            "dry run on"
        }
        "dryrun_off" -> {
            Hub.setDryRun(false)
            "dry run off"
        }
        "contact_test" -> {
            // Adds a test contact, edits it twice, reads it back and deletes it.
            val repo = app.contacts
            val id = repo.add(
                "Tether Test",
                listOf(Phone("+10000000006", "mobile"), Phone("+10000000007", "other", "Satellite"), Phone("+10000000009", "home")),
                emptyList(),
            )
            val added = phoneSummary(repo, id)
            val err = repo.update(
                id, "Tether Test Edited",
                listOf(Phone("+10000000006", "work"), Phone("+10000000007", "other"), Phone("+10000000008", "home", "Studio")),
                listOf("test@example.com"),
            )
            val edited = phoneSummary(repo, id)
            val err2 = repo.update(
                id, "Tether Test Edited",
                listOf(Phone("+10000000006", "work"), Phone("+10000000007", "home", ""), Phone("+10000000008", "home", "Studio")),
                listOf("test@example.com"),
            )
            val cleared = phoneSummary(repo, id)
            val after = repo.all(false).firstOrNull { it.id == id }
            val deleted = app.contentResolver.delete(
                ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true").build(),
                "contact_id = ?",
                arrayOf(id.toString()),
            )
            "id=$id added=$added update=${err ?: "ok"} edited=$edited update2=${err2 ?: "ok"} " +
                "cleared=$cleared after=${after?.name} emails=${after?.emails} deleted=$deleted"
        }
        "loopback" -> loopback(app)
        // --es mode answer|decline|remote|outgoing|selftest. `answer` answers
        // the ringing test call; `decline` sends call.reject; `remote` ends the
        // call on the phone side; `outgoing` dials out on the test line;
        // `selftest` answers and asks the phone for its self-test.
        // --es sync full rings during a full sync.
        "loopback_call" -> loopbackCall(
            app,
            ringDuringSync = intent.getStringExtra("sync") == "full",
            mode = intent.getStringExtra("mode") ?: "answer",
        )
        "loopback_handover" -> loopbackHandover(app)
        "mic_mute" -> {
            // --es on on|off sets the mic mute setting.
            when (intent.getStringExtra("on")) {
                "on" -> app.hub.audio.micSetting = true
                "off" -> app.hub.audio.micSetting = false
            }
            app.hub.pushStatus()
            "micMute=${app.hub.audio.micSetting} " +
                "remembered=${app.hub.audio.memory()?.wire ?: "none"} " +
                "helper=${app.hub.audio.helperStatus()} " +
                "uplink=${app.hub.helper.lastUplink}"
        }
        else -> "unknown command"
    }

    // Phones of a contact as last digit/type[/label], sorted by number.
    private fun phoneSummary(contacts: ContactsRepo, id: Long): List<String>? =
        contacts.all(false).firstOrNull { it.id == id }?.phones
            ?.sortedBy { it.n }
            ?.map { p -> "${p.n.takeLast(1)}/${p.type}${p.label?.let { "/$it" } ?: ""}" }

    private fun codecBench(): String {
        // A buzzy vowel: pitch gliding between 80 and 160 Hz, 12 harmonics,
        // faint noise.
        val rate = 16000
        val rnd = Random(1)
        val sig = ShortArray(rate * 6) { i ->
            val t = i.toDouble() / rate
            val f0 = 120 + 40 * kotlin.math.sin(2 * Math.PI * t / 1.3)
            var s = 0.0
            for (h in 1..12) s += kotlin.math.sin(2 * Math.PI * f0 * h * t) / h
            (s * 5000 + rnd.nextGaussian() * 300).toInt().coerceIn(-32768, 32767).toShort()
        }
        val sb = StringBuilder()
        for (cx in listOf(10, 8, 5, 3, 1)) {
            val c = OpusCodec(complexity = cx)
            var enc = 0L; var dec = 0L; var bytes = 0; var n = 0
            repeat(2) { pass ->
                for (i in 0 until sig.size / 320) {
                    val pcm = sig.sliceArray(i * 320 until i * 320 + 320)
                    val e0 = System.nanoTime()
                    val pkts = c.encode(pcm)
                    val e1 = System.nanoTime()
                    for (p in pkts) c.decode(p)
                    val e2 = System.nanoTime()
                    if (pass == 1) { enc += e1 - e0; dec += e2 - e1; bytes += pkts.sumOf { it.size }; n++ }
                }
            }
            val line = "complexity $cx: encode %.2f ms, decode %.2f ms, %.1f kbps; ".format(
                enc / n / 1e6, dec / n / 1e6, bytes * 8.0 / (n * 0.02) / 1000)
            sb.append(line)
        }
        return sb.toString()
    }

    // Encodes in real time (one 20 ms frame every 20 ms) at high thread
    // priority and reports the average and the worst frame; 250 frames = 5 s
    // per level, the first 50 not counted.
    private fun codecBenchPaced(): String {
        val sb = StringBuilder()
        val t = Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            for (cx in listOf(5, 3, 1)) {
                val c = OpusCodec(complexity = cx)
                var enc = 0L; var worst = 0L; var n = 0
                for (i in 0 until 250) {
                    val pcm = ShortArray(320) { j ->
                        (6000 * kotlin.math.sin(2 * Math.PI * (i * 320 + j) * 180 / 16000)).toInt().toShort()
                    }
                    val t0 = System.nanoTime()
                    c.encode(pcm)
                    val d = System.nanoTime() - t0
                    if (i >= 50) { enc += d; n++; worst = maxOf(worst, d) }
                    Thread.sleep(20)
                }
                sb.append("complexity %d paced: encode avg %.2f ms, worst %.2f ms; ".format(cx, enc / n / 1e6, worst / 1e6))
            }
        }
        t.start()
        t.join()
        return sb.toString()
    }

    // Pairs two fake clients over memory, rings one call to both, then A
    // answers, B takes it over and B ends it; reports what each one saw.
    private fun loopbackHandover(app: PolTellApp): String {
        val snap = app.keys.snapshot()
        val log = StringBuilder()
        val a = LoopbackHandoverFake("Test A"); val b = LoopbackHandoverFake("Test B")
        try {
            app.hub.setExclusiveSet(setOf(a.pipe, b.pipe))
            for (f in listOf(a, b)) {
                val code = app.keys.openPairing()
                val kp = P256.generate()
                val hs = CentralHandshake(kp, code.peripheralKey, code.token)
                app.hub.onTransport(f.pipe)
                f.pipe.toPeer(hs.hello())
                val (sess, fin) = hs.receive(f.pipe.next()!!)
                f.pipe.toPeer(fin)
                hs.verifyFinish(sess, f.pipe.next()!!)
                f.session = sess
                f.send(Message("sync", JSONObject()
                    .put("sms", Long.MAX_VALUE / 2).put("calls", Long.MAX_VALUE / 2)
                    .put("contacts", app.contacts.version()).put("codecs", JSONArray().put("opus"))
                    .put("client", JSONObject().put("kind", "test").put("name", f.name)), id = 1))
            }
            a.drain(800); b.drain(10); a.events.clear(); b.events.clear()
            TestConnectionService.ringIn(app, "5550199")
            a.drain(1500); b.drain(300)
            a.send(Message("call.answer", JSONObject().put("cid", a.cid)))
            a.drain(2500); b.drain(300)
            log.append("after A answers: A=${a.events} B=${b.events}; ")
            a.events.clear(); b.events.clear()
            b.send(Message("call.take", JSONObject().put("cid", b.cid)))
            b.drain(2500); a.drain(300)
            log.append("after B takes: A=${a.events} B=${b.events}; ")
            a.events.clear(); b.events.clear()
            b.send(Message("call.end", JSONObject().put("cid", b.cid)))
            b.drain(1500); a.drain(300)
            log.append("after B ends: A=${a.events} B=${b.events}")
        } finally {
            TestConnectionService.endCurrent()
            app.hub.setExclusiveSet(null)
            a.pipe.close(); b.pipe.close()
            app.keys.restore(snap); app.keys.closePairing()
        }
        return log.toString()
    }

    private fun loopbackCall(app: PolTellApp, ringDuringSync: Boolean = false, mode: String = "answer"): String {
        val snap = app.keys.snapshot()
        val log = StringBuilder()
        val pipe = MemoryTransport()
        try {
            val code = app.keys.openPairing()
            val kp = P256.generate()
            val hs = CentralHandshake(kp, code.peripheralKey, code.token)
            app.hub.setExclusive(pipe)
            app.hub.onTransport(pipe)
            pipe.toPeer(hs.hello())
            val (sess, finFrame) = hs.receive(pipe.next()!!)
            pipe.toPeer(finFrame)
            hs.verifyFinish(sess, pipe.next()!!)
            fun send(m: Message) = pipe.toPeer(sess.seal(Proto.CH_CONTROL, m.toJson()))
            // Watermarks high so this loopback never backfills chunks,
            // unless a full sync is asked for.
            send(Message("sync", JSONObject()
                .put("sms", if (ringDuringSync) 0L else Long.MAX_VALUE / 2)
                .put("calls", if (ringDuringSync) 0L else Long.MAX_VALUE / 2)
                .put("contacts", if (ringDuringSync) "" else app.contacts.version())
                .put("codecs", JSONArray().put("opus").put("pcmu")), id = 1))
            // With a full sync, ring while the sync is still running.
            if (ringDuringSync) Thread.sleep(150)
            app.hub.audio.resetStats()
            val tRing = System.nanoTime()
            var ringMs = -1.0
            if (mode == "outgoing") {
                TestConnectionService.dialOut(app, "+10000000009")
                // Abort if any call besides the test line is active.
                Thread.sleep(800)
                val real = CallRegistry.active()
                    .filter { !CallRegistry.isTestCall(app, CallRegistry.cidOf(it)) }
                if (real.isNotEmpty() || TestConnectionService.current == null) {
                    real.forEach { it.disconnect() }
                    error("outgoing test call did not land on the test line: aborted")
                }
            } else TestConnectionService.ringIn(app, "5550123")
            var phase = 0 // 0 waiting, 1 streaming, 2 ending, 3 ended
            var cid: String? = null; var downFrames = 0; var upFrames = 0
            var codec = -1; var tEnd = 0L; var endMs = -1.0
            var selftestSent = false; var selftestDone = false
            // selftest mode needs more time for the self-test result.
            val deadline = System.currentTimeMillis() + if (mode == "selftest") 45000 else 25000
            val states = ArrayList<String>()
            while (System.currentTimeMillis() < deadline) {
                val r = pipe.next(2)
                if (r != null) {
                    val (c0, p) = sess.open(r)
                    if (c0 == Proto.CH_AUDIO) {
                        downFrames++
                        // Echo every audio frame back to the hub.
                        val f = AudioFrame.parse(p)!!
                        pipe.toPeer(sess.seal(Proto.CH_AUDIO, AudioFrame(f.codec, upFrames++ and 0xffff, f.payload).encoded()))
                    }
                    val m = if (c0 == Proto.CH_CONTROL) Message.parse(p) else null
                    if (m != null) {
                        when (m.t) {
                            "audio.start" -> { log.append("audio.start ${m.b}; "); codec = if (m.b.getString("codec") == "opus") AudioFrame.OPUS else AudioFrame.PCMU }
                            "selftest.result" -> { log.append("selftest ${m.b}; "); selftestDone = true }
                            "call.state" -> {
                                // Ring latency: from ringing in to the "ringing" state.
                                val st = m.b.getString("state")
                                if (st == "ringing" && ringMs < 0) ringMs = (System.nanoTime() - tRing) / 1e6
                                if (states.lastOrNull() != st) states.add(st)
                                cid = m.b.getString("cid")
                            }
                            "audio.stop" -> log.append("audio.stop; ")
                        }
                    }
                }
                // In decline mode reject the ringing call with call.reject.
                if (phase == 0 && mode == "decline" && states.lastOrNull() == "ringing") {
                    tEnd = System.nanoTime(); send(Message("call.reject", JSONObject().put("cid", cid))); phase = 2
                }
                // Outgoing: start streaming once the call is active.
                if (phase == 0 && mode == "outgoing" && states.lastOrNull() == "active") phase = 1
                // Other modes answer the ringing call.
                if (phase == 0 && mode != "decline" && mode != "outgoing" && states.lastOrNull() == "ringing") {
                    send(Message("call.answer", JSONObject().put("cid", cid)))
                    phase = 1
                }
                // selftest mode: ask the phone for its self-test once audio flows.
                if (phase == 1 && mode == "selftest" && !selftestSent && downFrames >= 50) {
                    send(Message("selftest", JSONObject(), id = 2)); selftestSent = true
                }
                // After 250 frames (and the self-test result in selftest mode)
                // send a DTMF digit and end the call; remote mode ends it on
                // the phone side.
                if (phase == 1 && downFrames >= 250 && (mode != "selftest" || selftestDone)) {
                    send(Message("call.dtmf", JSONObject().put("cid", cid).put("d", "5")))
                    tEnd = System.nanoTime()
                    if (mode == "remote") TestConnectionService.endCurrent()
                    else send(Message("call.end", JSONObject().put("cid", cid)))
                    phase = 2
                }
                if (phase == 2 && states.lastOrNull() == "ended") { endMs = (System.nanoTime() - tEnd) / 1e6; phase = 3
                    Thread.sleep(300)
                }
                if (phase == 3 && r == null) break
            }
            val a = app.hub.audio
            log.append("mode=$mode states=$states downFrames=$downFrames upFrames=$upFrames codec=$codec ")
            log.append("ring→iPhone=%.1f ms; end→ended=%.1f ms; ".format(ringMs, endMs))
            if (a.downFrames > 0) log.append("encode avg %.2f ms; ".format(a.encodeNanos / a.downFrames / 1e6))
            if (a.upFrames > 0) log.append("decode avg %.2f ms; ".format(a.decodeNanos / a.upFrames / 1e6))
            if (a.echoCount > 0) log.append("Android phone round trip (encode→link→decode→inject queue) avg %.1f ms over %d frames; ".format(a.echoNanos / a.echoCount / 1e6, a.echoCount))
            if (a.upLost > 0) log.append("uplink concealed ${a.upLost} frames; ")
            Thread.sleep(400)
            log.append("timing: ${a.lastTiming}; ")
            log.append("helper=${app.hub.helper.lastInfo} stats=${app.hub.helper.lastStats}")
        } finally {
            TestConnectionService.endCurrent()
            app.hub.setExclusive(null)
            pipe.close()
            app.keys.restore(snap); app.keys.closePairing()
        }
        return log.toString()
    }

    /**
     * An in-memory [Transport]: the hub's writes are read back as records with
     * [next], and [toPeer] feeds records to the hub. Lets the hub run end to
     * end with no Bluetooth.
     */
    class MemoryTransport : Transport {
        override val label = "memory"
        override val address = "loopback"
        override val dry = true
        private val fromHub = RecordReader()
        private val written = LinkedBlockingQueue<ByteArray>()
        private var onBytes: ((ByteArray, Int) -> Unit)? = null
        private var onClosed: (() -> Unit)? = null
        @Volatile private var closed = false
        override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
            this.onBytes = onBytes
            this.onClosed = onClosed
        }
        override fun write(bytes: ByteArray) {
            if (closed) throw IOException("closed")
            written.put(bytes)
        }
        override fun close() {
            if (closed) return
            closed = true
            onClosed?.invoke()
        }

        /** Phone → hub. */
        fun toPeer(r: Record) {
            val bytes = r.encoded()
            onBytes!!.invoke(bytes, bytes.size)
        }

        /** The next complete record hub → phone, or null when timed out. */
        fun next(timeoutSec: Long = 5): Record? {
            while (true) {
                fromHub.next()?.let { return it }
                val bytes = written.poll(timeoutSec, TimeUnit.SECONDS) ?: return null
                fromHub.append(bytes)
            }
        }
    }

    private fun loopback(app: PolTellApp): String {
        val snap = app.keys.snapshot()
        val dryWas = Hub.dryRun
        Hub.setDryRun(true)
        val log = StringBuilder()
        val pipe = MemoryTransport()
        try {
            // Pair: open the pairing window, and have a "phone" connect to it.
            val code = app.keys.openPairing()
            val kp = P256.generate()
            val hs = CentralHandshake(kp, code.peripheralKey, code.token)
            app.hub.setExclusive(pipe)
            app.hub.onTransport(pipe)
            pipe.toPeer(hs.hello())
            val (session, finFrame) = hs.receive(pipe.next()!!)
            pipe.toPeer(finFrame)
            hs.verifyFinish(session, pipe.next()!!)
            log.append("handshake ok; ")

            fun send(m: Message) = pipe.toPeer(session.seal(Proto.CH_CONTROL, m.toJson()))
            send(Message("sync", JSONObject()
                .put("sms", 0).put("calls", 0)
                .put("contacts", "")
                .put("codecs", JSONArray().put("opus").put("pcmu")), id = 1))
            send(Message("sms.send", JSONObject().put("to", "+15550100").put("body", "dry run"), id = 2))
            send(Message("call.dial", JSONObject().put("num", "+15550100"), id = 3))
            send(Message("contact.add", JSONObject().put("name", "Dry Run")
                .put("phones", JSONArray().put(JSONObject().put("n", "+15550100").put("type", "mobile")))
                .put("emails", JSONArray()), id = 4))
            send(Message("ping", JSONObject().put("ts", 1), id = 5))

            // Count the control messages until every command got its reply.
            val counts = HashMap<String, Int>()
            val items = HashMap<String, Int>()
            val seen = HashSet<Int>()
            val deadline = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < deadline) {
                val r = pipe.next(3) ?: break
                val (c, p) = session.open(r)
                if (c != Proto.CH_CONTROL) continue
                val m = Message.parse(p)
                counts[m.t] = (counts[m.t] ?: 0) + 1
                m.b.optJSONArray("items")?.let { items[m.t] = (items[m.t] ?: 0) + it.length() }
                if (m.re != null) log.append("${m.t}(re=${m.re}) ${m.b}; ")
                m.re?.let { seen.add(it) }
                if (seen.containsAll(listOf(2, 3, 4, 5))) break
            }
            log.append("received=$counts items=$items")
        } finally {
            app.hub.setExclusive(null)
            pipe.close()
            app.keys.restore(snap)
            app.keys.closePairing()
            Hub.setDryRun(dryWas)
        }
        return log.toString()
    }

    companion object {
        const val TAG = "Tether"
    }
}
