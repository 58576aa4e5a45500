/*
 * Lets extensions list sessions, log lines and signal status changes.
 */
package app.tether.core.ext

interface ExtensionHost {
    fun sessions(): List<ExtensionSession>
    fun log(line: String)
    fun statusChanged()
}
