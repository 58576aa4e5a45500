/*
 * Stand-in for the system blocked-numbers provider (com.android.blockednumber): the block list
 * table and the two calls the platform's BlockedNumberContract makes on it.
 */
package app.tether.host

import android.net.Uri
import android.os.Bundle
import android.provider.BlockedNumberContract
import app.tether.core.numberKey

class BlockedNumberProvider : TableProvider(listOf(
    "CREATE TABLE blocked (_id INTEGER PRIMARY KEY AUTOINCREMENT, original_number TEXT, e164_number TEXT)",
)) {
    override fun table(uri: Uri) = "blocked"

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        when (method) {
            // This stub always answers true, while the platform's provider answers by whether the
            // current user may block numbers.
            BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS -> putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true)
            BlockedNumberContract.METHOD_IS_BLOCKED -> {
                val key = numberKey(arg ?: "")
                val blocked = key.isNotEmpty() && db.rawQuery("SELECT original_number FROM blocked", null)
                    .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.any { numberKey(it) == key } }
                putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, blocked)
            }
        }
    }
}
