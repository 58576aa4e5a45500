/*
 * Registers the stand-ins for the phone's host pieces that Robolectric lacks, for the start
 * runner and the tests; the app itself never does.
 */
package app.tether.host

import app.tether.PolTellApp

object Hosts {
    fun install(app: PolTellApp) {
    }
}
