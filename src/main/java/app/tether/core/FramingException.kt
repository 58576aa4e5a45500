/*
 * Declares an Exception subclass that carries only a message string.
 */
package app.tether.core

class FramingException(msg: String) : Exception(msg)
