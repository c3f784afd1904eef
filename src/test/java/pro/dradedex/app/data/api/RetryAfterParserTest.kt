/*
 * Checks RetryAfterParser. Numeric seconds and HTTP dates become milliseconds clamped between
 * MIN_RETRY_MS and MAX_RETRY_MS, and unparseable text falls back to the minimum. formatHumanDelay
 * renders a wait in seconds or minutes.
 */
package pro.dradedex.app.data.api

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Retry-After hints become a bounded wait, and the wait reads as a human delay. */
class RetryAfterParserTest {

    @Test
    fun secondsAndDatesAreClampedToTheWindow() {
        assertEquals(120_000L, RetryAfterParser.parseHeader("120"))
        assertEquals(RetryAfterParser.MIN_RETRY_MS, RetryAfterParser.parseHeader("5"))
        assertEquals(RetryAfterParser.MAX_RETRY_MS, RetryAfterParser.parseHeader("7200"))
        assertEquals(RetryAfterParser.MIN_RETRY_MS, RetryAfterParser.parseHeader("soon"))

        // The date is formatted ten minutes ahead in GMT. The accepted range allows for time
        // passing and the dropped milliseconds before parsing.
        val inTenMinutes = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }
            .format(Date(System.currentTimeMillis() + 600_000L))
        val fromDate = RetryAfterParser.parseHeader(inTenMinutes)
        assertTrue("was $fromDate", fromDate in 590_000L..600_000L)

        assertEquals("45 seconds", RetryAfterParser.formatHumanDelay(45_000L))
        // 90,000 ms is 1.5 minutes, yet it reads as 2 minutes.
        assertEquals("2 minutes", RetryAfterParser.formatHumanDelay(90_000L))
    }
}
