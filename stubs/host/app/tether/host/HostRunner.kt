/*
 * The Robolectric runner for tests and the start runner: installs the stand-ins for the
 * phone's host pieces that Robolectric lacks before the app starts.
 */
package app.tether.host

import org.robolectric.RobolectricTestRunner

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init { AndroidKeyStoreStandIn.install() }
}
