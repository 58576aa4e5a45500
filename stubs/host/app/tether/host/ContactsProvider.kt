/*
 * Stand-in for the system contacts provider (com.android.contacts): contacts, raw contacts and
 * their data rows, with the joined data view, phone lookup, versions that change with every
 * edit, and sync-adapter deletes.
 */
package app.tether.host

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import app.tether.core.numberKey

class ContactsProvider : TableProvider(listOf(
    "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0, photo_thumb_uri TEXT)",
    "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, version INTEGER DEFAULT 1, " +
        "deleted INTEGER DEFAULT 0, account_type TEXT, account_name TEXT, raw_contact_is_read_only INTEGER DEFAULT 0)",
    "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1, data2, data3)",
    "CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, c.starred AS starred, c.photo_thumb_uri AS photo_thumb_uri, " +
        "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}') " +
        "AS display_name FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts c ON c._id = r.contact_id " +
        "WHERE r.deleted = 0",
)) {
    override fun table(uri: Uri) = uri.pathSegments[0]
    override fun readTable(uri: Uri) = if (table(uri) == "data") "data_view" else table(uri)

    override fun query(uri: Uri, projection: Array<String>?, q: Bundle?, signal: CancellationSignal?): Cursor =
        if (table(uri) == "phone_lookup") lookup(uri.lastPathSegment ?: "") else super.query(uri, projection, q, signal)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        if (table(uri) == "phone_lookup") lookup(uri.lastPathSegment ?: "") else super.query(uri, projection, selection, args, order)

    /** The names of the contacts with a number of the same key. */
    private fun lookup(number: String): Cursor {
        // Only the display name column comes back, whatever the projection; the platform's phone
        // lookup also offers columns such as the contact's id and the number.
        val out = MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME))
        db.rawQuery("SELECT data1, display_name FROM data_view WHERE mimetype = ?", arrayOf(Phone.CONTENT_ITEM_TYPE)).use { c ->
            while (c.moveToNext()) if (numberKey(c.getString(0) ?: "") == numberKey(number)) out.addRow(arrayOf(c.getString(1)))
        }
        return out
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        // Each new raw contact gets a contact of its own here, whereas the platform's provider may
        // aggregate it into an existing contact.
        if (table(uri) == "raw_contacts") v.put("contact_id", db.insert("contacts", "starred", ContentValues()))
        // The version moves before the change is announced, so an observer reads the new one.
        if (table(uri) == "data") bump(listOf(v.getAsLong("raw_contact_id")))
        return super.insert(uri, v)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        bump(raws(uri, selection, args))
        return super.update(uri, values, selection, args)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val syncAdapter = uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)
        return when (table(uri)) {
            "data" -> { val raws = raws(uri, selection, args); super.delete(uri, selection, args).also { bump(raws) } }
            "contacts" -> dropRaws("contact_id = ?", arrayOf(uri.lastPathSegment ?: ""))
            else -> if (syncAdapter) dropRaws(selection, args)
                else db.update("raw_contacts", ContentValues().apply { put("deleted", 1) }, selection, args)
        }.also { changed(uri) }
    }

    /** Removes raw contacts with their data, then the contacts left without any. */
    private fun dropRaws(selection: String?, args: Array<String>?): Int {
        val where = selection?.let { "WHERE $it" } ?: ""
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts $where)", args ?: emptyArray())
        val n = db.delete("raw_contacts", selection, args)
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)")
        return n
    }

    /** The raw contacts an update or delete of [uri] touches. */
    private fun raws(uri: Uri, selection: String?, args: Array<String>?): List<Long> {
        val where = selection?.let { "WHERE $it" } ?: ""
        val sql = when (table(uri)) {
            "data" -> "SELECT raw_contact_id FROM data $where"
            "contacts" -> "SELECT _id FROM raw_contacts WHERE contact_id IN (SELECT _id FROM contacts $where)"
            else -> "SELECT _id FROM raw_contacts $where"
        }
        return db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
    }

    private fun bump(raws: List<Long?>) = raws.filterNotNull().forEach {
        db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", arrayOf(it))
    }

    companion object { const val AUTHORITY = ContactsContract.AUTHORITY }
}
