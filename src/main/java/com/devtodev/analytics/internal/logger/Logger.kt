/*
 * Writes log lines to standard output behind a level tag; a throwable adds its toString in
 * parentheses.
 */
package com.devtodev.analytics.internal.logger

/**
 * Prints one line a message, with the throwable when there is one.
 */
object Logger {
    fun info(message: String, throwable: Throwable? = null) = log("INFO", message, throwable)
    fun debug(message: String, throwable: Throwable? = null) = log("DEBUG", message, throwable)
    fun warning(message: String, throwable: Throwable? = null) = log("WARNING", message, throwable)
    fun error(message: String, throwable: Throwable? = null) = log("ERROR", message, throwable)

    private fun log(level: String, message: String, throwable: Throwable?) {
        // Example: error("x", IOException("y")) prints "[ERROR] x (java.io.IOException: y)".
        println("[$level] $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
