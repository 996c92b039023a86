/*
 * A mutable builder: append changes this instance and returns it so calls chain, and toString
 * gives the text so far.
 */
package app.logging

/**
 * Builds a log line piece by piece.
 */
class LogMessage private constructor(private val builder: StringBuilder) {
    fun append(text: String): LogMessage = apply { builder.append(text) }

    override fun toString(): String = builder.toString()

    companion object {
        fun create(text: String) = LogMessage(StringBuilder(text))
    }
}
