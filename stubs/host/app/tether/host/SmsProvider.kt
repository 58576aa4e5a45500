/*
 * Stand-in for the system SMS provider (content://sms): the message columns the app reads and
 * writes; a message without a thread joins its address's thread or starts a new one.
 */
package app.tether.host

import android.content.ContentValues
import android.net.Uri
import android.provider.Telephony.Sms

class SmsProvider : TableProvider(listOf(
    "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, " +
        "date INTEGER, type INTEGER, read INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)",
)) {
    override fun table(uri: Uri) = "sms"

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        if (!v.containsKey(Sms.THREAD_ID)) {
            val thread = db.rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1", arrayOf(v.getAsString(Sms.ADDRESS) ?: ""))
                .use { if (it.moveToFirst()) it.getLong(0) else null }
                ?: db.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null).use { it.moveToFirst(); it.getLong(0) }
            v.put(Sms.THREAD_ID, thread)
        }
        return super.insert(uri, v)
    }

    companion object { const val AUTHORITY = "sms" }
}
