/*
 * Error type thrown when a session record is refused or the send counter runs out.
 */
package app.tether.core

class SessionException(msg: String) : Exception(msg)
