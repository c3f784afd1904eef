package pro.dradedex.app.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import pro.dradedex.app.service.GeoResolver

@Serializable
data class Server(
    val id: String,
    val name: String,
    val country: String,
    @SerialName("country_code") val countryCode: String,
    val city: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val load: Float = 0.0f,
    val online: Boolean = true,
    @SerialName("premium_only") val premiumOnly: Boolean = false,
    val ping: Int = -1,
    /** Flag emoji from the API; when not blank it takes precedence over countryCode conversion */
    @SerialName("api_emoji") val apiEmoji: String? = null,
    /** Minimum tier required to connect to this server. */
    @SerialName("min_tier") val minTier: Int = 0
) {
    val flagEmoji: String
        get() = apiEmoji?.takeIf { it.isNotBlank() } ?: countryCodeToEmoji(countryCode)

    /**
     * Load is a fraction, so 0.734 gives 73, truncated, not rounded.
     */
    val loadPercentage: Int get() = (load * 100).toInt()
    /**
     * A server at 95% load or more counts as unavailable even while online.
     */
    val isAvailable: Boolean get() = online && load < 0.95f

    companion object {
        fun countryCodeToEmoji(countryCode: String): String {
            // Codes that cannot be normalized get the globe symbol instead of a flag.
            val cc = GeoResolver.normalizeToAlpha2(countryCode) ?: return "🌐"
            // Shift each letter into the regional indicator symbol range
            val first  = Character.codePointAt(cc, 0) - 0x41 + 0x1F1E6
            // Offsets from 'A' (0x41) into the regional indicator block starting at 0x1F1E6, so
            // "US" gives U+1F1FA U+1F1F8. This assumes normalizeToAlpha2 returned two uppercase
            // letters.
            val second = Character.codePointAt(cc, 1) - 0x41 + 0x1F1E6
            return String(Character.toChars(first)) + String(Character.toChars(second))
        }
    }
}
