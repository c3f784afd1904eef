package pro.dradedex.app.ui.account

/** Two-step flow: fill in the form, then verify the code. */
enum class EmailLinkStep { FORM, VERIFY_CODE }
