package pro.dradedex.app.data.api

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import retrofit2.HttpException

/**
 * Extracts a retry-delay hint (milliseconds) from a 429 response.
 *
 * Source of truth is the HTTP `Retry-After` response header (RFC 7231 §7.1.3):
 *   - delta-seconds (`Retry-After: 30`)
 *   - HTTP-date    (`Retry-After: Wed, 21 Oct 2015 07:28:00 GMT`)
 *
 * Returns the hinted delay in milliseconds, clamped to [MIN_RETRY_MS, MAX_RETRY_MS].
 * Defaults to [MIN_RETRY_MS] (30 000) when the header is missing, malformed,
 * negative, or a date in the past.
 */
object RetryAfterParser {

    /** Lower bound on retry delay in ms, also the default. */
    const val MIN_RETRY_MS = 30_000L

    /**
     * Upper bound on retry delay in ms (30 minutes).
     */
    const val MAX_RETRY_MS = 30 * 60_000L

    /**
     * Extract a Retry-After hint from the given [HttpException]'s response headers.
     * Use this at call sites that have the full HttpException (Retrofit). For
     * OkHttp `Response` or OkHttp interceptors, prefer [parseHeader] directly.
     *
     * @return delay in milliseconds, or [MIN_RETRY_MS] as the safe default.
     */
    fun parse(exception: HttpException): Long {
        val headerValue = try {
            exception.response()?.headers()?.get("Retry-After")
        } catch (_: Exception) {
            null
        }
        return parseHeader(headerValue)
    }

    /**
     * Parse a raw `Retry-After` header value (RFC 7231 §7.1.3) into milliseconds.
     * Supports:
     *   - delta-seconds format: `"30"` → 30 000 ms
     *   - HTTP-date format: `"Wed, 21 Oct 2015 07:28:00 GMT"` → (date − now) ms
     *
     * Returns [MIN_RETRY_MS] (30s) as the safe default for null/blank, malformed,
     * past-date, or negative values. Numeric values are seconds. Both paths are
     * clamped to [MIN_RETRY_MS, MAX_RETRY_MS].
     */
    fun parseHeader(header: String?): Long {
        if (header.isNullOrBlank()) return MIN_RETRY_MS
        val trimmed = header.trim()

        // Numeric delta-seconds.
        val seconds = trimmed.toLongOrNull()
        if (seconds != null) {
            if (seconds < 0) return MIN_RETRY_MS
            // For example, "5" gives 5 000 ms, which is raised to 30 000, and "7200" gives 7 200
            // 000 ms, which is capped at 1 800 000. A huge value can overflow when multiplied;
            // overflow is only caught if it wraps negative, which coerceIn then lifts to
            // MIN_RETRY_MS.
            val ms = seconds * 1000L
            return ms.coerceIn(MIN_RETRY_MS, MAX_RETRY_MS)
        }

        // Date format — RFC 1123 / RFC 850 / asctime.
        val httpDateMs = parseHttpDate(trimmed)
        if (httpDateMs != null) {
            // Relies on the device clock. A date 90 s ahead gives about 90 000 ms.
            val deltaMs = httpDateMs - System.currentTimeMillis()
            if (deltaMs <= 0) return MIN_RETRY_MS
            return deltaMs.coerceIn(MIN_RETRY_MS, MAX_RETRY_MS)
        }

        return MIN_RETRY_MS
    }

    /**
     * Format a delay in ms for user-facing messages: "30 seconds", "1 minute",
     * "5 minutes". From 60s on, rounds to the nearest whole minute.
     */
    fun formatHumanDelay(ms: Long): String {
        // Values under one second show as "1 seconds". For example, 89 s becomes (89+30)/60 = 1
        // minute, and 90 s becomes 2 minutes.
        val seconds = (ms / 1000).coerceAtLeast(1)
        if (seconds < 60) {
            return "$seconds seconds"
        }
        // Round to the nearest whole minute.
        val minutes = (seconds + 30) / 60
        return if (minutes == 1L) "1 minute" else "$minutes minutes"
    }

    private fun parseHttpDate(value: String): Long? {
        // Accept the three HTTP-date formats (RFC 7231 §7.1.1.1). All are GMT.
        val patterns = arrayOf(
            "EEE, dd MMM yyyy HH:mm:ss zzz",     // RFC 1123
            "EEEE, dd-MMM-yy HH:mm:ss zzz",      // RFC 850
            "EEE MMM d HH:mm:ss yyyy"            // ASCTIME
        )
        for (pattern in patterns) {
            // A new formatter is created per call because SimpleDateFormat is not thread-safe.
            // isLenient = false rejects out-of-range fields such as day 32.
            val fmt = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
                isLenient = false
            }
            try {
                // With non-lenient parsing, a prefix match with trailing text still succeeds,
                // because parse(String) does not require the whole input to be consumed.
                return fmt.parse(value)?.time ?: continue
            } catch (_: Exception) {
                // Try the next format
            }
        }
        return null
    }
}
