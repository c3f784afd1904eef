/*
 * Each period pairs a lowercase code with a short Russian label.
 */
package pro.dradedex.app.ui.payment

internal enum class BillingPeriod(val code: String, val label: String) {
    DAILY("daily", "1 день"),
    MONTHLY("monthly", "1 мес"),
    YEARLY("yearly", "1 год")
}
