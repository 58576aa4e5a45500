/*
 * Tests data sync and phone controls. Test centrals pair with the hub, then SMS, call log,
 * contacts, block and mute lists, USSD, sharing, finder and ringer are driven through link
 * messages. Results are checked against both the replies and the app's stores. settle() lets
 * provider notifications run and waits for the hub's worker to leave Hub code, so late pushes do
 * not reach the next central. Dry-run links and debug broadcasts are checked to leave real rows
 * and numbers alone.
 */
package app.tether.link

import android.app.Activity
import android.media.AudioManager
import android.os.Looper
import android.telephony.SmsManager
import app.tether.PolTellApp
import app.tether.core.Message
import app.tether.core.Phone
import app.tether.core.T
import app.tether.host.Am
import app.tether.host.HostRunner
import app.tether.host.Hosts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class DataTest {
    private val app = RuntimeEnvironment.getApplication() as PolTellApp

    @Before fun hosts() = Hosts.install(app)
    @After fun dryRunOff() = Hub.setDryRun(false)

    /**
     * Pairs and then waits for the STATUS message before the test goes on.
     */
    private fun central(dry: Boolean = false) = Central(app, dry).also {
        assertNull(it.connect(app.keys.openPairing().token))
        it.await(T.STATUS)
    }

    /** Lets the providers' change notifications reach the hub. */
    private fun settle() {
        // Five main-looper idles, 20 ms apart, let provider change notifications be delivered.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The hub's work on what changed ends too, so none of it reaches a central connected after.
        while (Thread.getAllStackTraces().any { (t, st) -> t.name == "hub-work" && st.any { it.className.startsWith(Hub::class.java.name) } }) Thread.sleep(10)
    }

    /**
     * Sends and waits for the reply type. It throws a NullPointerException if the wait times out.
     */
    private fun Central.ask(m: Message, t: String): Message = also { send(m) }.await(t)!!

    @Test
    fun syncSendsWhatIsNewerThanTheWatermarksInPagesThenIdsAndLists() {
        // Row ids here run from 1, the "old" row, to 32, the blocked number's. Syncing from first
        // sends the 30 large messages after it across several SMS batches and withholds the
        // blocked one.
        val first = app.sms.insertTest("+15550101", "old", 1)
        repeat(30) { app.sms.insertTest("+15550102", "x".repeat(3000), 1) }
        app.sms.insertTest("+15550666", "from a blocked number", 1)
        app.lists.setBlocked("+15550666", true)
        app.callLog.insertTest("+15550103")
        app.contacts.add("Ann", listOf(Phone("+15550104", "mobile")), emptyList())
        settle()
        val c = central()
        // An empty contacts version makes the hub send every contact.
        c.send(Message(T.SYNC, JSONObject().put("sms", first).put("calls", 0).put("contacts", "")))
        val sms = ArrayList<JSONObject>()
        var m = c.next()!!
        // SMS pages are collected until a message of another type comes, and that must be the
        // calls batch.
        while (m.t == T.SMS_BATCH) { for (i in 0 until m.b.getJSONArray("items").length()) sms += m.b.getJSONArray("items").getJSONObject(i); m = c.next()!! }
        assertEquals(30, sms.size)
        assertTrue(sms.none { it.getString("addr") == "+15550666" })
        assertEquals(T.CALLS_BATCH, m.t)
        assertEquals(1, m.b.getJSONArray("items").length())
        val contacts = c.next()!!
        assertEquals(T.CONTACTS_BATCH, contacts.t)
        assertEquals("Ann", contacts.b.getJSONArray("items").getJSONObject(0).getString("name"))
        // The id range [1,32] covers every row, the blocked one included, though its body was
        // never sent.
        assertEquals("[[1,32]]", c.next()!!.b.getJSONArray("sms").toString())
        assertEquals(T.LISTS, c.next()!!.t)

        // At the newest watermarks and the contacts version just received, the SMS and call
        // batches are empty and no contacts batch comes before the ids.
        c.send(Message(T.SYNC, JSONObject().put("sms", 32).put("calls", 1).put("contacts", contacts.b.getString("version"))))
        assertEquals(0, c.await(T.SMS_BATCH)!!.b.getJSONArray("items").length())
        assertEquals(0, c.await(T.CALLS_BATCH)!!.b.getJSONArray("items").length())
        assertEquals(T.SYNC_IDS, c.next()!!.t)
    }

    @Test
    fun newMessagesAndCallsReachTheCentralExceptFromBlockedNumbers() {
        val c = central()
        app.lists.setBlocked("+15550666", true)
        // The blocked message is inserted first, so the first SMS_NEW must be "hello", and no
        // further SMS_NEW comes within a second.
        app.sms.insertTest("+15550666", "blocked", 1)
        app.sms.insertTest("+15550101", "hello", 1)
        settle()
        assertEquals("hello", c.await(T.SMS_NEW)!!.b.getString("body"))
        app.callLog.insertTest("+15550103")
        settle()
        assertEquals("+15550103", c.await(T.CALLS_BATCH)!!.b.getJSONArray("items").getJSONObject(0).getString("num"))
        assertNull(c.await(T.SMS_NEW, 1))
    }

    @Test
    fun smsSendReportsItsResultsAndDeletesAreAcknowledged() {
        val c = central()
        c.send(Message(T.SMS_SEND, JSONObject().put("to", "+15550101").put("body", "hi"), id = 7))
        // No result may come before the send is reported. Any SMS_RESULT that arrives within a
        // second fails the test with its body.
        c.await(T.SMS_RESULT, 1)?.let { error(it.b.toString()) }
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1)).lastSentMultipartTextMessageParams
        assertEquals("+15550101", sent.destinationAddress)
        // Firing the last sent intent with RESULT_OK makes the hub answer re 7 with status "sent".
        sent.sentIntents.last().send(app, Activity.RESULT_OK, null)
        settle()
        val r = c.await(T.SMS_RESULT)!!
        assertEquals(7, r.re)
        assertEquals("sent", r.b.getString("status"))

        val id = app.sms.insertTest("+15550101", "bye", 1)
        val del = c.ask(Message(T.SMS_DELETE, JSONObject().put("ids", JSONArray().put(id)), id = 8), T.SMS_DELETED)
        assertEquals("[$id]", del.b.getJSONArray("ids").toString())
        assertTrue(app.sms.query(null, null, "_id ASC", 10).none { it.id == id })
        val call = app.callLog.insertTest("+15550103")
        assertEquals(1, c.ask(Message(T.CALLS_DELETE, JSONObject().put("ids", JSONArray().put(call)), id = 9), T.CALLS_DELETED).b.getInt("deleted"))
        app.sms.insertTest("+15550101", "unread", 1)
        // Thread -1 is expected to leave nothing unread, as unreadCount(-1, -1) shows. The PING
        // round trip ensures the read was handled before that count.
        c.send(Message(T.SMS_READ, JSONObject().put("thread", -1)))
        c.ask(Message(T.PING, id = 1), T.PONG)
        assertEquals(0, app.sms.unreadCount(-1, -1))
    }

    @Test
    fun contactsAreAddedEditedAndStarred() {
        val c = central()
        // Adds with one work phone, and the reply carries the new contact id.
        val add = c.ask(Message(T.CONTACT_ADD, JSONObject().put("name", "Bea")
            .put("phones", JSONArray().put(JSONObject().put("n", "+15550105").put("type", "work"))), id = 3), T.CONTACT_RESULT)
        val id = add.b.getLong("id")
        assertTrue(add.b.getBoolean("ok") && id > 0)
        settle()
        // A batch may go out while the contact is still being written; a later one carries it.
        val batch = generateSequence { c.await(T.CONTACTS_BATCH) }.first { it.b.getJSONArray("items").length() > 0 }
        assertEquals("Bea", batch.b.getJSONArray("items").getJSONObject(0).getString("name"))
        // The update replaces both the name and the phone list, so only the home number remains.
        assertTrue(c.ask(Message(T.CONTACT_UPDATE, JSONObject().put("id", id).put("name", "Bea B")
            .put("phones", JSONArray().put(JSONObject().put("n", "+15550106").put("type", "home"))), id = 4), T.CONTACT_RESULT).b.getBoolean("ok"))
        assertTrue(c.ask(Message(T.CONTACT_STAR, JSONObject().put("id", id).put("on", true), id = 5), T.CONTACT_RESULT).b.getBoolean("ok"))
        val bea = app.contacts.all(false).single()
        assertEquals("Bea B", bea.name)
        assertTrue(bea.starred)
        assertEquals(listOf(Phone("+15550106", "home")), bea.phones)
    }

    @Test
    fun listsGoToEveryTarget() {
        val a = central(); val b = central()
        // Blocking answers the sender with LISTS as re 2, where "system". The other central
        // receives the same blocked list without asking.
        val ack = a.ask(Message(T.LISTS_SET, JSONObject().put("what", "block").put("num", "+15550666"), id = 2), T.LISTS)
        assertEquals(2, ack.re)
        assertEquals("system", ack.b.getString("where"))
        assertEquals("[\"+15550666\"]", b.await(T.LISTS)!!.b.getJSONArray("blocked").toString())
        a.send(Message(T.LISTS_SET, JSONObject().put("what", "mute").put("thread", 4)))
        assertEquals("[4]", b.await(T.LISTS)!!.b.getJSONArray("muted").toString())
    }

    @Test
    fun phoneControlsAnswer() {
        val c = central()
        // A carrier-shaped code reaches the test carrier. A bare number is answered with ok false.
        val ussd = c.ask(Message(T.USSD_SEND, JSONObject().put("code", "*100#"), id = 1), T.USSD_RESULT)
        assertEquals("*100#: accepted by the test carrier", ussd.b.getString("text"))
        assertFalse(c.ask(Message(T.USSD_SEND, JSONObject().put("code", "5550100"), id = 2), T.USSD_RESULT).b.getBoolean("ok"))
        // Turning sharing on is stored in the share_vpn preference.
        val net = c.ask(Message(T.NET_SET, JSONObject().put("what", "share").put("on", true), id = 3), T.NET_STATE)
        assertTrue(net.b.getBoolean("share"))
        assertTrue(app.prefs.getBoolean("share_vpn", false))
        assertTrue(c.ask(Message(T.PHONE_FIND, JSONObject().put("on", true), id = 4), T.PHONE_FINDING).b.getBoolean("on"))
        // Stopping the finder on the phone side pushes a PHONE_FINDING with on false.
        app.hub.finder.stop()
        assertNotNull(generateSequence { c.await(T.PHONE_FINDING) }.firstOrNull { !it.b.getBoolean("on") })
        assertEquals("vibrate", c.ask(Message(T.RINGER_SET, JSONObject().put("mode", "vibrate"), id = 5), T.RINGER_RESULT).b.getString("mode"))
    }

    @Test
    fun aDryLinkTouchesNothing() {
        // Each write on a dry link answers with a dry flag or error, and the matching store is
        // then checked unchanged.
        val c = central(dry = true)
        val id = app.sms.insertTest("+15550101", "keep", 1)
        assertEquals(0, c.ask(Message(T.SMS_DELETE, JSONObject().put("ids", JSONArray().put(id)), id = 1), T.SMS_DELETED).b.getInt("deleted"))
        assertEquals(1, app.sms.query(null, null, "_id ASC", 10).size)
        assertTrue(c.ask(Message(T.LISTS_SET, JSONObject().put("what", "block").put("num", "+15550666"), id = 2), T.LISTS).b.getBoolean("dry"))
        assertFalse(app.lists.isBlocked("+15550666"))
        assertTrue(c.ask(Message(T.CONTACT_ADD, JSONObject().put("name", "Dry"), id = 3), T.CONTACT_RESULT).b.getBoolean("dry"))
        assertTrue(app.contacts.all(false).isEmpty())
        assertEquals("dry run", c.ask(Message(T.RINGER_SET, JSONObject().put("mode", "silent"), id = 4), T.RINGER_RESULT).b.getString("err"))
        assertEquals(AudioManager.RINGER_MODE_NORMAL, app.getSystemService(AudioManager::class.java).ringerMode)
        assertEquals("dry run: nothing switched", c.ask(Message(T.NET_SET, JSONObject().put("what", "share").put("on", true), id = 5), T.NET_STATE).b.getString("err"))
    }

    @Test
    fun debugCommandsTouchOnlyTestRowsAndLoopbackCountsItems() {
        val real = app.sms.insertTest("+15550101", "real", 1)
        // Debug commands refuse real rows and ordinary numbers, and numbers of the +1000000000x
        // form are taken as test numbers.
        assertTrue(Am.broadcast(app, mapOf("cmd" to "test_sms_delete", "what" to "$real"))!!.startsWith("refused"))
        assertTrue(Am.broadcast(app, mapOf("cmd" to "test_sms", "num" to "+15550101"))!!.startsWith("refused"))
        assertTrue(Am.broadcast(app, mapOf("cmd" to "test_sms", "num" to "+10000000001"))!!.contains("forwarded=true"))
        Am.broadcast(app, mapOf("cmd" to "test_call", "num" to "+10000000002"))
        Am.broadcast(app, mapOf("cmd" to "test_contact", "num" to "+10000000003"))
        val out = Am.broadcast(app, mapOf("cmd" to "loopback"))!!
        // The loopback summary counts items per batch type and quotes the replies it got, here a
        // dry-run SMS send and a dry contact add.
        assertTrue(out, out.contains("items={calls.batch=1, contacts.batch=1, sms.batch=2}"))
        assertTrue(out, out.contains("sms.result(re=2) {\"ok\":true,\"status\":\"dry run\",\"sub\":1}"))
        assertTrue(out, out.contains("contact.result(re=4) {\"ok\":true,\"id\":-3,\"dry\":true}"))
        fun cmd(vararg kv: Pair<String, String>) = Am.broadcast(app, mapOf(*kv))!!
        assertEquals("pending=2 marked=2 left=0", cmd("cmd" to "sms_read"))
        assertTrue(cmd("cmd" to "block", "num" to "+10000000004").startsWith("where=system count=1 listed=true isBlocked=true"))
        assertEquals("refused: test numbers only", cmd("cmd" to "block", "num" to "+15550101"))
        assertEquals("muted=[7]", cmd("cmd" to "mute", "thread" to "7"))
        assertEquals("{\"blockedCount\":1,\"muted\":[7],\"system\":true}", cmd("cmd" to "lists"))
        assertEquals("valid=true sent=false", cmd("cmd" to "ussd_test", "code" to "*100#"))
        assertEquals("ringing", cmd("cmd" to "phone_find", "on" to "on"))
        assertEquals("mode=normal dnd=false finding=true", cmd("cmd" to "ringer"))
        assertEquals("stopped", cmd("cmd" to "phone_find", "on" to "off"))
        // The contact made by test_contact is the only one, so single() finds it.
        val contact = app.contacts.all(false).single().id
        assertEquals("changed=1 starred=true", cmd("cmd" to "star", "id" to "$contact"))
        val contactTest = Am.broadcast(app, mapOf("cmd" to "contact_test"))!!
        // contact_test lists the rows it cleared as id/type, with the label appended for the
        // custom one.
        assertTrue(contactTest, contactTest.contains("cleared=[6/work, 7/home, 8/other/Studio]"))
    }
}
