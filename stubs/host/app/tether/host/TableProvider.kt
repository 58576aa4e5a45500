/*
 * Base of the system content-provider stand-ins: one in-memory SQLite database per provider,
 * queried with the selection, order and limit the caller gives, and change notifications for
 * the observers.
 */
package app.tether.host

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal

/**
 * Schema statements run in onCreate on a fresh in-memory database, so rows last only as long as
 * the provider; writes use table(uri), queries use readTable(uri), and observers are notified only
 * when a write stored or touched a row.
 */
abstract class TableProvider(private val schema: List<String>) : ContentProvider() {
    protected lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    /** The table behind [uri], and what a query of it reads. */
    protected abstract fun table(uri: Uri): String
    protected open fun readTable(uri: Uri): String = table(uri)

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query(readTable(uri), projection, selection, args, null, null, order)

    override fun query(uri: Uri, projection: Array<String>?, q: Bundle?, signal: CancellationSignal?): Cursor =
        db.query(readTable(uri), projection, q?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            q?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
            q?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
            q?.getInt(ContentResolver.QUERY_ARG_LIMIT, -1)?.takeIf { it >= 0 }?.toString())

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(table(uri), null, values ?: ContentValues())
        if (id < 0) return null
        changed(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(table(uri), values, selection, args).also { if (it > 0) changed(uri) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        db.delete(table(uri), selection, args).also { if (it > 0) changed(uri) }

    protected fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)
}
