package pro.dradedex.app.domain.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Record of a log entry
 */
data class ConnectionLogEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val level: LogLevel,
    val step: ConnectionStep? = null,
    val message: String,
    val details: String? = null,          // Technical details (optional)
    val errorCode: String? = null         // Error code (optional)
) {
    /**
     * Formatted time HH:mm:ss.SSS
     */
    val formattedTime: String
        get() {
            // A new formatter is built on every read because SimpleDateFormat is not thread-safe;
            // the time is in the device's default time zone.
            val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
            return sdf.format(Date(timestamp))
        }
    
    /**
     * Display icon based on level
     */
    val emoji: String
        get() = when (level) {
            LogLevel.INFO -> "ℹ️"
            LogLevel.SUCCESS -> "✅"
            LogLevel.WARNING -> "⚠️"
            LogLevel.ERROR -> "❌"
            LogLevel.DEBUG -> "🔍"
        }
    
    /**
     * Formatted text for display to the user
     */
    val displayText: String
        get() = buildString {
            append("$formattedTime  ")
            append("$emoji ")
            // Details go on their own line, indented under the message, and both are stripped of
            // ANSI codes like the message.
            append(message.stripAnsi())
            details?.let {
                appendLine()
                append("       ${it.stripAnsi()}")
            }
        }
    
    /**
     * Short technical text for debug
     */
    override fun toString(): String {
        return "[$formattedTime] ${level.name}: ${message.stripAnsi()}${details?.let { " (${it.stripAnsi()})" } ?: ""}"
    }

    /**
     * Technical representation with details and code.
     */
    fun toTechnicalString(): String {
        // Same as toString() plus " [code: X]" when errorCode is set.
        return "[$formattedTime] ${level.name}: ${message.stripAnsi()}${details?.let { " (${it.stripAnsi()})" } ?: ""}${errorCode?.let { " [code: $it]" } ?: ""}"
    }

    companion object {
        private val ANSI_REGEX = Regex("\u001B\\[[0-9;]*[a-zA-Z]")

        private fun String.stripAnsi(): String = replace(ANSI_REGEX, "")
    }
}
