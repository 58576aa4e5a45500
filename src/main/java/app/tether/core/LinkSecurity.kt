package app.tether.core

object LinkSecurity {
    const val CHAR_READ = 0x01
    const val CHAR_WRITE = 0x10
    const val DESC_READ_WRITE = 0x11
    const val PERMISSION_READ = 0x01
    const val PERMISSION_WRITE = 0x10

    /** GATT permission bits whose presence requires a secured link. */
    const val SECURE_MASK = 0x1E6

    /**
     * Plain read 0x01 and write 0x10 fall outside SECURE_MASK, so they pass.
     */
    fun requiresLinkSecurity(permissions: Int): Boolean = (permissions and SECURE_MASK) != 0

    /** `items` is (name, permissions); returns "ok" or the names whose permissions require link security. */
    fun check(items: List<Pair<String, List<Int>>>): String {
        // An item is listed if any one of its permission values has a secure bit; names keep input
        // order.
        val offending = items.filter { (_, perms) -> perms.any { requiresLinkSecurity(it) } }.map { it.first }
        return if (offending.isEmpty()) "ok" else "link security required by $offending"
    }
}
