/*
 * The five setup steps the main screen checks.
 */
package app.tether.ui

enum class SetupStepId { PERMISSIONS, DIALER, BATTERY, ADB, ADB_TCP }
