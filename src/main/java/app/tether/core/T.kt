/*
 * String names for control-channel message types, grouped by feature: link upkeep, audio, calls,
 * SMS and sync, USSD, network, phone finding and ringer, and contacts. Each is a compile-time
 * constant, so code can match on these names instead of repeating the literals.
 */
package app.tether.core

/** Control-channel message types. */
object T {
    // session & link
    const val STATUS = "status"
    const val PING = "ping"
    const val PONG = "pong"
    const val SELFTEST = "selftest"
    const val SELFTEST_RESULT = "selftest.result"
    const val UNPAIR = "unpair"
    const val ERROR = "error"
    const val LISTS = "lists"
    /**
     * Dotted names are a feature prefix, then a dot, then an action or result word.
     */
    const val LISTS_SET = "lists.set"

    // audio & recording
    const val AUDIO_START = "audio.start"
    const val AUDIO_STOP = "audio.stop"
    const val AUDIO_SET = "audio.set"
    const val AUDIO_STATS = "audio.stats"

    // calls
    const val CALL_DIAL = "call.dial"
    const val CALL_DIALED = "call.dialed"
    const val CALL_ANSWER = "call.answer"
    const val CALL_REJECT = "call.reject"
    const val CALL_END = "call.end"
    const val CALL_STATE = "call.state"
    const val CALL_DTMF = "call.dtmf"
    const val CALL_HOLD = "call.hold"
    const val CALL_TAKE = "call.take"
    const val CALL_LIST = "call.list"
    const val CALL_MUTE = "call.mute"
    /**
     * Batch and delete names use the plural calls prefix while single-call names use call, so the
     * two prefixes differ by one letter.
     */
    const val CALLS_BATCH = "calls.batch"
    const val CALLS_DELETE = "calls.delete"
    const val CALLS_DELETED = "calls.deleted"

    // sms
    const val SMS_NEW = "sms.new"
    const val SMS_SEND = "sms.send"
    const val SMS_BATCH = "sms.batch"
    const val SMS_DELETE = "sms.delete"
    const val SMS_DELETED = "sms.deleted"
    const val SMS_READ = "sms.read"
    const val SMS_UNREAD = "sms.unread"
    const val SMS_RESULT = "sms.result"
    /**
     * These two names have no sms prefix even though they sit in this group.
     */
    const val SYNC = "sync"
    const val SYNC_IDS = "sync.ids"

    // ussd
    const val USSD_SEND = "ussd.send"
    const val USSD_RESULT = "ussd.result"

    // net
    const val NET_GET = "net.get"
    const val NET_SET = "net.set"
    const val NET_STATE = "net.state"

    // phone find & ringer
    const val PHONE_FIND = "phone.find"
    const val PHONE_FINDING = "phone.finding"
    const val RINGER_SET = "ringer.set"
    const val RINGER_RESULT = "ringer.result"

    // contacts
    const val CONTACTS_BATCH = "contacts.batch"
    /**
     * Single-contact names use the contact prefix while the batch name uses contacts.
     */
    const val CONTACT_ADD = "contact.add"
    const val CONTACT_UPDATE = "contact.update"
    const val CONTACT_STAR = "contact.star"
    const val CONTACT_RESULT = "contact.result"
}
