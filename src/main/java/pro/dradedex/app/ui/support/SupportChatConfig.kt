package pro.dradedex.app.ui.support

import android.net.Uri
import io.nekohasekai.sfa.BuildConfig

/**
 * All three values are read from BuildConfig on every access, so they are fixed for a given build.
 */
object SupportChatConfig {
    /**
     * True when the app should render the Chatwoot chat UI.
     *
     * Returns false when the feature flag is off OR when the build
     * has no website token or base URL set.
     * Callers fall back to the mailto: intent on false.
     */
    val enabled: Boolean
        get() = BuildConfig.FEATURE_SUPPORT_CHAT &&
                BuildConfig.CHATWOOT_WEBSITE_TOKEN.isNotBlank() &&
                BuildConfig.CHATWOOT_BASE_URL.isNotBlank()

    val baseUrl: String get() = BuildConfig.CHATWOOT_BASE_URL.trimEnd('/')
    val websiteToken: String get() = BuildConfig.CHATWOOT_WEBSITE_TOKEN

    /** Support address used by the mailto: fallback. */
    val mailtoFallback: Uri get() = Uri.parse("mailto:support@helpdesk.example")

    /**
     * Build the loadable URL of the hosted Chatwoot widget page.
     */
    fun widgetUrl(locale: String = "en", colorScheme: String = "light"): String {
        // appendQueryParameter encodes each value, so a locale or scheme containing reserved
        // characters cannot break the query.
        return Uri.parse("${baseUrl}/widget").buildUpon()
            .appendQueryParameter("website_token", websiteToken)
            .appendQueryParameter("locale", locale)
            .appendQueryParameter("color_scheme", colorScheme)
            .build()
            .toString()
    }
}
