package app.tether.data

import android.provider.ContactsContract

/** Mapping between desktop-friendly label strings ("mobile", "work", …) and Android's phone-type
 *  codes — the contract constants (TYPE_HOME/TYPE_MOBILE/…) are themselves Int values, so they
 *  key a `when` directly. */
object PhoneLabels {
    /** Phone-type code → desktop label. TYPE_WORK and TYPE_WORK_MOBILE both read as "work";
     *  anything unknown falls through to "other". */
    fun typeName(t: Int): String = when (t) {
        ContactsContract.CommonDataKinds.Phone.TYPE_HOME   -> "home"
        // TYPE_WORK_MOBILE reads as "work", but "work" maps back to TYPE_WORK. A work-mobile row
        // compared against "work" counts as unchanged.
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> "work"
        ContactsContract.CommonDataKinds.Phone.TYPE_MAIN   -> "main"
        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "mobile"
        else                                               -> "other"
    }

    /** Desktop label → phone-type code. "other" maps to TYPE_OTHER; unrecognised strings map to
     *  TYPE_MOBILE. */
    fun typeCode(t: String): Int = when (t) {
        "home" -> ContactsContract.CommonDataKinds.Phone.TYPE_HOME
        "work" -> ContactsContract.CommonDataKinds.Phone.TYPE_WORK
        "main" -> ContactsContract.CommonDataKinds.Phone.TYPE_MAIN
        "other"-> ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
        else   -> ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
    }

    /** (value, label) to store on a brand-new number row: a non-blank custom [label] wins (works for
     *  non-standard labels like "HomeFAX" — the type is forced to CUSTOM); else the standard
     *  [typeCode] is used so the label slot stays null. */
    fun forNew(type: String, label: String?): Stored = if (!label.isNullOrBlank())
        /**
         * The label is trimmed, so " HomeFAX " is stored as "HomeFAX".
         */
        Stored(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, label.trim())
    else
        Stored(typeCode(type), null)

    /** Minimal change for an EXISTING row — null when the desired value already matches, so an
     *  unchanged upsert writes nothing. A non-blank `label` wins with change-detection; a blank
     *  label clears a custom label or retypes; a null label retypes only when `type` differs. */
    fun forExisting(curType: Int, curLabel: String?, type: String, label: String?): Stored? {
        // The row counts as custom only with TYPE_CUSTOM and a non-blank label.
        val isCur = curType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM && !curLabel.isNullOrBlank()
        return if (!label.isNullOrBlank()) {
            // Compared against the trimmed label, so surrounding spaces alone don't cause a write.
            if (isCur && curLabel == label.trim()) null              // same custom label → no-op
            else Stored(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, label.trim())
        } else if (label != null) {
            // An explicit blank label rewrites a custom row even when the type name already
            // matches.
            if (isCur || typeName(curType) != type)                  // clear a custom label / retype
                Stored(typeCode(type), null) else null
        } else {
            // TYPE_CUSTOM reads as "other". A custom row given type "other" and a null label is
            // left alone. An unrecognised type string such as "pager" never matches, so it always
            // writes TYPE_MOBILE.
            if (typeName(curType) != type)                           // retype only
                Stored(typeCode(type), null) else null
        }
    }

    /** The (type, label) pair to WRITE to a phone row — `label` is null for standard labels. */
    data class Stored(val type: Int, val label: String?)
}
