package app.tether.link

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * A small event log for diagnosing the BLE link. The last [MAX] lines are kept in
 * memory and mirrored to a file, which is read back in a fresh process.
 */
object LinkLog {
    private const val MAX = 600
    private val lines = ArrayDeque<String>()
    /**
     * SimpleDateFormat isn't thread-safe; it is used only inside the synchronized add.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private var file: File? = null

    @Synchronized
    fun init(ctx: Context) {
        // Only the first call binds the file; later calls are ignored.
        if (file != null) return
        file = File(ctx.filesDir, "link-events.log")
        // A missing or unreadable file leaves the buffer empty.
        runCatching { file!!.readLines().takeLast(MAX).forEach { lines.addLast(it) } }
    }

    @Synchronized
    fun add(event: String) {
        val line = "${fmt.format(Date())} $event"
        Log.i("Tether", "linklog: $event")
        lines.addLast(line)
        while (lines.size > MAX) lines.removeFirst()
        runCatching {
            // Before init, lines are kept only in memory.
            val f = file ?: return
            // Append per line; now and then rewrite the file from the buffer to keep it trimmed.
            if (lines.size % 50 == 0) f.writeText(lines.joinToString("\n") + "\n")
            else f.appendText(line + "\n")
        }
    }

    @Synchronized
    fun tail(n: Int = 120): String = lines.toList().takeLast(n).joinToString("\n")

    /** Last five characters of an address, prefixed with an ellipsis, for log lines. */
    fun short(address: String?): String = address?.takeLast(5)?.let { "…$it" } ?: "?"
}
