/*
 * Reads and writes the device phone book through the ContactsContract provider and maps its rows
 * to Tether's Contact and Phone types. Reads walk the Data table and fold its rows per contact id
 * into Builders, which become Contact objects with optional thumbnails. Writes are batched
 * ContentProviderOperations: add creates a fresh local raw contact, and update reconciles the
 * wanted phones and emails against rows already stored. version fingerprints the raw contact table
 * so callers can tell whether the phone book changed. Several write methods take a dryRun flag
 * that builds the batch but never applies it.
 */
package app.tether.data

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import android.util.Log
import app.tether.core.Contact
import app.tether.core.Phone
import app.tether.core.numberKey
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * Contact storage backed by Android's ContactsContract.
 */
class ContactsRepo(private val ctx: Context) {
    /**
     * A getter, so the resolver is fetched from the context on each use rather than stored.
     */
    private val cr get() = ctx.contentResolver

    /** Fingerprint of the WHOLE phone book, any account. Empty without contacts permission. */
    fun version(): String {
        // Hashes "id:version;" for every non-deleted raw contact in _ID order, so adding, deleting
        // or editing any raw contact changes the result.
        val md = MessageDigest.getInstance("SHA-1")
        try {
            cr.query(
                ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION), "deleted = 0", null, ContactsContract.RawContacts._ID
            )?.use { c -> while (c.moveToNext()) md.update("${c.getLong(0)}:${c.getLong(1)};".toByteArray()) }
        } catch (e: SecurityException) {
            // The fingerprint is also computed, from no input, when the cursor comes back null.
            return ""
        }
        // Hex-encodes the SHA-1 digest and keeps its first 16 characters, which is 64 bits of it.
        return md.digest().joinToString("") { "%02x".format(it) }.take(16)
    }

    /** Every contact with its phones and emails, ordered by display name. */
    fun all(withPhotos: Boolean = true): List<Contact> {
        // Insertion order is kept, so contacts come out in the order of the query's localized
        // display-name sort.
        val by = LinkedHashMap<Long, Builder>()
        try {
            cr.query(
                ContactsContract.Data.CONTENT_URI, arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.STARRED,
                ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI
            ), "${ContactsContract.Data.MIMETYPE} IN (?, ?)", arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            ), "${ContactsContract.Data.DISPLAY_NAME} COLLATE LOCALIZED ASC"
            )?.use { c ->
                while (c.moveToNext()) {
                    // One cursor row per phone or email data row; several rows share a contact id
                    // and are merged into one Builder.
                    val id = c.getLong(0)
                    // Name, starred flag and photo URI are taken from the first row seen for the
                    // contact; they are contact-level columns, so later rows are not expected to
                    // differ.
                    val b = by.getOrPut(id) { Builder(id, c.getString(2) ?: "", c.getInt(6) != 0, c.getString(7)) }
                    // Phone.NUMBER and Email.ADDRESS both map to DATA1, which is why column 3
                    // holds the value for either kind.
                    when (c.getString(1)) {
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                            // A row without a value is skipped, not added as an empty entry.
                            val num = c.getString(3) ?: continue
                            // A number counts as a duplicate if its text is identical, or if both
                            // give the same non-empty numberKey; this collapses the same number
                            // stored by several accounts.
                            val dup = b.phones.any { it.n == num || (numberKey(it.n).isNotEmpty() && numberKey(it.n) == numberKey(num)) }
                            // Column 5 is DATA3, the custom label of a phone row.
                            if (!dup) b.phones += Phone(num, phoneType(c.getInt(4)), c.getString(5))
                        }
                        // Duplicate emails are dropped only on exact, case-sensitive text.
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                            val e = c.getString(3) ?: continue
                            if (e !in b.emails) b.emails += e
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            // Without permission the result is empty, not an error.
            Log.w("Tether", "no contacts permission")
        }
        // Photos are decoded only when asked for, since each thumbnail means opening and
        // re-encoding an image.
        return by.values.map {
            Contact(it.id, it.name, it.phones, it.emails, if (withPhotos) it.photo?.let(::thumb) else null, it.starred)
        }
    }

    /**
     * Maps a ContactsContract phone TYPE code to its name through PhoneLabels.
     */
    private fun phoneType(t: Int) = PhoneLabels.typeName(t)

    /** Photo scaled to at most 96px, as base64 JPEG; null on any failure. */
    private fun thumb(uri: String): String? = runCatching {
        // A null stream also yields null from thumb.
        cr.openInputStream(Uri.parse(uri))?.use { ins ->
            val src = BitmapFactory.decodeStream(ins) ?: return null
            // Scale factor for the longer side; a 400x300 photo gives 0.24, so it becomes 96x72.
            val s = 96f / maxOf(src.width, src.height)
            // Images already 96px or smaller are kept at their own size, never enlarged.
            val bm = if (s < 1f) Bitmap.createScaledBitmap(src, (src.width * s).toInt(), (src.height * s).toInt(), true) else src
            val os = ByteArrayOutputStream()
            // JPEG at quality 70; the bytes are then base64-encoded without line breaks so they
            // fit in a single string.
            bm.compress(Bitmap.CompressFormat.JPEG, 70, os)
            Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
        }
    }.getOrNull()

    /** Favorite a contact in place. Returns the updated row count, 0 on a dry run, -1 on failure. */
    fun setStarred(contactId: Long, on: Boolean, dryRun: Boolean = false): Int {
        // The dry run returns before any provider access.
        if (dryRun) return 0
        return runCatching {
            val cv = ContentValues()
            cv.put(ContactsContract.Contacts.STARRED, if (on) 1 else 0)
            // Updates the aggregate contact row by _ID; the result is the number of rows changed,
            // so 0 means no such contact.
            cr.update(ContactsContract.Contacts.CONTENT_URI, cv, "${ContactsContract.Contacts._ID} = ?", arrayOf(contactId.toString()))
        }.getOrElse {
            // Any exception, including a permission error, is logged and reported as -1.
            Log.w("Tether", "star refused: ${it.message}")
            -1
        }
    }

    /**
     * True or false from the STARRED column; null when the contact is not found, the cursor is
     * null, or the query throws.
     */
    fun isStarred(contactId: Long): Boolean? = runCatching {
        cr.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.STARRED), "${ContactsContract.Contacts._ID} = ?", arrayOf(contactId.toString()), null)
            ?.use { c -> if (c.moveToFirst()) c.getInt(0) == 1 else null }
    }.getOrNull()

    /** Delete a contact by id — only when every phone of it is a test number. Returns a result string. */
    fun deleteTestContact(contactId: Long): String {
        // Looks the contact up through a full read without photos.
        val c = all(false).firstOrNull { it.id == contactId } ?: return "not found"
        // Every phone, with whitespace removed, must match the pattern in full; a contact with no
        // phones is refused.
        val isTest = c.phones.isNotEmpty() && c.phones.all { it.n.filterNot { ch -> ch.isWhitespace() }.matches(Regex("""\+?1000000000\d""")) }
        // Nothing is deleted unless the check passed.
        if (!isTest) return "refused: not a test contact"
        // Deletes the aggregate contact by its URI with the sync-adapter parameter set; the
        // message reports the provider's deleted-row count.
        val n = cr.delete(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(contactId.toString()).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null)
        return "deleted $n"
    }

    /**
     * New contact in the local device account (no account type/name). Returns the contact id,
     * -1 if it cannot be resolved, or minus the operation count on a dry run.
     */
    fun add(name: String, phones: List<Phone>, emails: List<String>, dryRun: Boolean = false): Long {
        // Operation 0 inserts the raw contact, and every later operation takes its raw contact id
        // by back-reference to that index.
        val o = ArrayList<ContentProviderOperation>()
        o.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build()
        )
        // The display name goes into a StructuredName data row.
        o.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name
            ).build()
        )
        // Each phone is converted to a TYPE and LABEL pair through PhoneLabels.forNew before it is
        // inserted.
        phones.forEach { p ->
            val k = PhoneLabels.forNew(p.type, p.label)
            o.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p.n)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, k.type)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, k.label).build()
            )
        }
        // Every email is stored with type TYPE_HOME.
        emails.forEach { e ->
            o.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, e)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME).build()
            )
        }
        // The negative count is two plus the number of phones and emails, so one phone and one
        // email give -4.
        if (dryRun) return -o.size.toLong()
        // Failures of applyBatch are not caught here and reach the caller.
        val res = cr.applyBatch(ContactsContract.AUTHORITY, o)
        // The first result's URI ends in the new raw contact id; that id is looked up to get the
        // aggregate contact id the method returns.
        return res[0].uri?.lastPathSegment?.toLongOrNull()?.let { rid ->
            cr.query(
                ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts.CONTACT_ID), "${ContactsContract.RawContacts._ID} = ?", arrayOf(rid.toString()), null
            )?.use { c -> if (c.moveToFirst()) c.getLong(0) else -1L }
        } ?: -1L
    }

    /**
     * Push the Tether-side edit (name/phones/emails) onto an existing contact's writable raw
     * contacts. Never creates a new raw contact; new rows go to the first writable one.
     *
     * Phones match existing rows by numberKey and are updated in place; a new row is inserted
     * only for a number with no existing match.
     *
     * dryRun -> build everything, but applyBatch NOTHING. Returns an error message, or null.
     */
    fun update(contactId: Long, name: String, phones: List<Phone>, emails: List<String>, dryRun: Boolean = false): String? {
        // Checked before any query, so a negative id or blank name never touches the provider.
        if (contactId < 0 || name.isBlank()) return "missing contact or name"
        // Only non-deleted, writable raw contacts of the contact, sorted by _ID.
        val raws = ArrayList<Long>()
        cr.query(
            ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID), "${ContactsContract.RawContacts.CONTACT_ID} = ? AND deleted = 0 AND ${ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY} = 0", arrayOf(contactId.toString()), ContactsContract.RawContacts._ID
        )?.use { c -> while (c.moveToNext()) raws += c.getLong(0) }
        // A null cursor also ends here, since the list stays empty.
        if (raws.isEmpty()) return "this contact cannot be edited (read-only account)"
        // The lowest writable raw id receives the new name and every inserted row.
        val primary = raws.first()
        // Built from Long values, so the list holds only digits and commas.
        val inRaws = "${ContactsContract.Data.RAW_CONTACT_ID} IN (${raws.joinToString(",")})"

        val o = ArrayList<ContentProviderOperation>()

        // The old name row is deleted from the primary raw contact only, then replaced; name rows
        // on other raw contacts are left as they are.
        o.add(
            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection("${ContactsContract.Data.RAW_CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?", arrayOf(primary.toString(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)).build()
        )
        o.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, primary).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name
            ).build()
        )

        // DATA1, DATA2 and DATA3 are read as value, type and label for both phones and emails.
        data class Row(val id: Long, val mime: String, val value: String, val type: Int, val label: String?)
        val existing = ArrayList<Row>()
        cr.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3
        ), "$inRaws AND ${ContactsContract.Data.MIMETYPE} IN (?, ?)", arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            ), null
        )?.use { c -> while (c.moveToNext()) existing += Row(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getInt(3), c.getString(4)) }

        // Ids of existing rows already matched, so two wanted numbers never claim the same row.
        val keep = HashSet<Long>()
        for (p in phones) {
            // A number whose numberKey is empty never matches and is always inserted as a new row.
            val hit = existing.firstOrNull {
                it.mime == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE &&
                    it.id !in keep && numberKey(it.value) == numberKey(p.n) && numberKey(p.n).isNotEmpty()
            }
            if (hit != null) {
                keep += hit.id
                val cv = ContentValues()
                // data1, data2 and data3 are the phone NUMBER, TYPE and LABEL columns; the number
                // is rewritten only when its text changed, for example a change in spacing.
                if (hit.value != p.n) cv.put("data1", p.n)
                // Type and label are written only when forExisting gives a result; a null label
                // clears data3.
                PhoneLabels.forExisting(hit.type, hit.label, p.type, p.label)?.let {
                    cv.put("data2", it.type); if (it.label != null) cv.put("data3", it.label) else cv.putNull("data3")
                }
                // A matched row with nothing to change adds no operation.
                if (cv.size() > 0) o.add(
                    ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(
                        "${ContactsContract.Data._ID} = ?", arrayOf(hit.id.toString())
                    ).withValues(cv).build()
                )
            } else {
                // Unmatched numbers become new rows on the primary raw contact.
                val k = PhoneLabels.forNew(p.type, p.label)
                o.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, primary).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(
                        ContactsContract.CommonDataKinds.Phone.NUMBER, p.n
                    ).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, k.type).withValue(ContactsContract.CommonDataKinds.Phone.LABEL, k.label).build()
                )
            }
        }
        // Emails match case-insensitively and are never updated, only kept or inserted.
        for (e in emails) {
            val hit = existing.firstOrNull {
                it.mime == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE &&
                    it.id !in keep && it.value.equals(e, ignoreCase = true)
            }
            if (hit != null) keep += hit.id else o.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, primary).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.CommonDataKinds.Email.ADDRESS, e
                ).withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME).build()
            )
        }
        // Delete only rows that were neither matched above nor still wanted by number key or
        // lowercased address.
        val wantedPhones = phones.map { numberKey(it.n) }.filter { it.isNotEmpty() }.toSet()
        // Matching against lowercased addresses keeps the comparison case-insensitive, as in the
        // loop above.
        val wantedEmails = emails.map { it.lowercase() }.toSet()
        // An unmatched row survives if its value is still wanted, so a number stored twice on two
        // raw contacts keeps both copies when it is kept once.
        existing.forEach { r ->
            if (r.id in keep) return@forEach
            // Rows whose phone key is empty are never in wantedPhones, so they are deleted unless
            // matched.
            val unchanged = if (r.mime == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) numberKey(r.value) in wantedPhones else r.value.lowercase() in wantedEmails
            if (!unchanged) o.add(
                ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection("${ContactsContract.Data._ID} = ?", arrayOf(r.id.toString())).build()
            )
        }
        // The dry run has built every operation but applies none.
        if (dryRun) return null
        // All deletes, inserts and updates go in one batch, in the order they were added;
        // exceptions are not caught here.
        cr.applyBatch(ContactsContract.AUTHORITY, o)
        return null
    }

    /**
     * Returns the display name of the first PhoneLookup match for the encoded number, or null on
     * no match, a null cursor or any exception.
     */
    fun nameFor(number: String): String? = runCatching {
        cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    /**
     * Mutable accumulator for one contact while Data rows are folded together in all.
     */
    private class Builder(
        val id: Long, val name: String, val starred: Boolean, val photo: String?
    ) {
        // Filled in cursor order, after the duplicate check on numbers.
        val phones = ArrayList<Phone>()
        val emails = ArrayList<String>()
    }

    companion object {
        const val TAG = "Tether"
    }
}
