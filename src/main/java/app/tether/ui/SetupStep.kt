/*
 * Pairs a setup step with whether it is complete.
 */
package app.tether.ui

data class SetupStep(val id: SetupStepId, val done: Boolean)
