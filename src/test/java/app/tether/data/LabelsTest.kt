/*
 * Checks the phone-label rules and the USSD code filter against fixed inputs. PhoneLabels maps
 * type codes to names and back. It builds the stored type and label for a new number, and for an
 * existing number it returns null when no write is needed. UssdCode.valid should accept a code
 * that opens with * or #, has digits, and ends with #.
 */
package app.tether.data

import android.provider.ContactsContract.CommonDataKinds.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LabelsTest {
    @Test
    fun phoneLabelsWriteOnlyWhatChanged() {
        // TYPE_WORK_MOBILE reads back as plain "work", and the unknown-to-the-app "pager" name
        // maps to TYPE_MOBILE.
        assertEquals("work", PhoneLabels.typeName(Phone.TYPE_WORK_MOBILE))
        assertEquals(Phone.TYPE_MOBILE, PhoneLabels.typeCode("pager"))
        // A non-blank label is trimmed and stored as TYPE_CUSTOM. A blank one, as in the next
        // case, keeps the named type with no label.
        assertEquals(PhoneLabels.Stored(Phone.TYPE_CUSTOM, "HomeFAX"), PhoneLabels.forNew("home", " HomeFAX "))
        assertEquals(PhoneLabels.Stored(Phone.TYPE_HOME, null), PhoneLabels.forNew("home", ""))
        // The existing custom "Studio" and the new "Studio " differ only by trailing space, so no
        // write is made even though the type name is "home".
        assertNull(PhoneLabels.forExisting(Phone.TYPE_CUSTOM, "Studio", "home", "Studio "))
        assertNull(PhoneLabels.forExisting(Phone.TYPE_WORK_MOBILE, null, "work", null))
        assertEquals(PhoneLabels.Stored(Phone.TYPE_HOME, null), PhoneLabels.forExisting(Phone.TYPE_CUSTOM, "Sat", "home", ""))
        assertEquals(PhoneLabels.Stored(Phone.TYPE_WORK, null), PhoneLabels.forExisting(Phone.TYPE_HOME, null, "work", null))
        // A null new label with type "other" leaves a custom row alone. An empty label, as in the
        // case above, resets the row to the named type.
        assertNull(PhoneLabels.forExisting(Phone.TYPE_CUSTOM, "Sat", "other", null))
    }

    @Test
    fun ussdCodesOnlyCarrierShaped() {
        assertTrue(UssdCode.valid("*123#"))
        assertTrue(UssdCode.valid("#31#"))
        assertFalse(UssdCode.valid("*123"))
        assertFalse(UssdCode.valid("123#"))
        assertFalse(UssdCode.valid("*#"))
        assertFalse(UssdCode.valid("+15550100"))
    }
}
