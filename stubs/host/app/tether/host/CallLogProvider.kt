/* Stand-in for the system call log provider (content://call_log/calls): the columns the app uses. */
package app.tether.host

import android.net.Uri

class CallLogProvider : TableProvider(listOf(
    "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER, " +
        "duration INTEGER, type INTEGER, new INTEGER, subscription_id TEXT)",
)) {
    override fun table(uri: Uri) = "calls"

    companion object { const val AUTHORITY = "call_log" }
}
