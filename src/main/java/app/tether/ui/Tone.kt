/*
 * A fixed set of five tones: OK, WARN, BAD, MUTED and TEXT.
 */
package app.tether.ui

enum class Tone { OK, WARN, BAD, MUTED, TEXT }
