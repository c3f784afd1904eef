/*
 * Converts country codes from several sources into the forms the app uses. normalizeToAlpha2 folds
 * two- or three-letter codes to upper-case alpha-2, and the name and flag helpers build on its
 * result. normalizeToCanonicalGeo gives a lower-case key instead, and resolveGeoFromFqdn reads a
 * code from the leading letters of a host name's first label. All lookups use fixed tables, so the
 * object holds no changing state.
 */
package pro.dradedex.app.service

import java.util.Locale

object GeoResolver {

    /**
     * Only these three lower-case letters are recognised as one-letter host prefixes; any other
     * single letter resolves to null.
     */
    private val SINGLE_LETTER_ALIASES = mapOf("n" to "NL", "f" to "FI", "g" to "DE")

    private val ALPHA3_TO_ALPHA2 = mapOf(
        "DEU" to "DE", "NLD" to "NL", "FIN" to "FI", "FRA" to "FR", "USA" to "US",
        "GBR" to "GB", "CAN" to "CA", "JPN" to "JP", "SGP" to "SG", "AUS" to "AU",
        "SWE" to "SE", "CHE" to "CH", "AUT" to "AT", "POL" to "PL", "CZE" to "CZ",
        "ROU" to "RO", "BGR" to "BG", "HUN" to "HU", "ITA" to "IT", "ESP" to "ES",
        "PRT" to "PT", "NOR" to "NO", "DNK" to "DK", "IRL" to "IE", "LTU" to "LT",
        "LVA" to "LV", "EST" to "EE", "TUR" to "TR", "UKR" to "UA", "KAZ" to "KZ",
        "IND" to "IN", "BRA" to "BR", "KOR" to "KR", "HKG" to "HK", "TWN" to "TW",
        "ISR" to "IL", "ARE" to "AE", "ZAF" to "ZA", "MEX" to "MX", "ARG" to "AR",
        "CHL" to "CL", "COL" to "CO", "PER" to "PE", "VNM" to "VN", "THA" to "TH",
        "IDN" to "ID", "MYS" to "MY", "PHL" to "PH", "NZL" to "NZ", "SVK" to "SK",
        "SVN" to "SI", "HRV" to "HR", "SRB" to "RS", "GRC" to "GR", "CYP" to "CY",
        "MLT" to "MT", "LUX" to "LU", "BEL" to "BE", "ISL" to "IS", "GEO" to "GE",
        "MDA" to "MD", "ALB" to "AL", "MKD" to "MK", "MNE" to "ME", "BIH" to "BA",
        "RUS" to "RU", "BLR" to "BY", "CHN" to "CN",
    )

    /**
     * Both patterns are anchored at the start and need a digit right after the letters, so labels
     * like "de" or "dex" match neither.
     */
    private val TWO_LETTER_REGEX = Regex("^([a-zA-Z]{2})\\d")
    private val SINGLE_LETTER_REGEX = Regex("^([a-zA-Z])\\d")

    fun normalizeToAlpha2(code: String): String? {
        val upper = code.uppercase().trim()
        return when (upper.length) {
            // Any two-character input is returned as is, without checking it against the ISO list.
            2 -> upper
            3 -> ALPHA3_TO_ALPHA2[upper]
            else -> null
        }
    }

    /**
     * Sweden (`SE` or `SWE`) maps to the `swe` slot; other codes become
     * lowercase alpha-2.
     */
    fun normalizeToCanonicalGeo(code: String): String? {
        val upper = code.uppercase().trim()
        if (upper.isEmpty()) return null
        if (upper == "SE" || upper == "SWE") return "swe"
        return when (upper.length) {
            2 -> upper.lowercase()
            3 -> ALPHA3_TO_ALPHA2[upper]?.lowercase()
            else -> null
        }
    }

    fun resolveGeoFromFqdn(fqdn: String): String? {
        val sub = fqdn.split(".").firstOrNull() ?: return null
        // The two-letter pattern is tried first: "nl3" yields "NL", while "n3" fails it and falls
        // through to the one-letter alias, which also gives "NL".
        TWO_LETTER_REGEX.find(sub)?.let {
            return it.groupValues[1].uppercase()
        }
        SINGLE_LETTER_REGEX.find(sub)?.let {
            val letter = it.groupValues[1].lowercase()
            return SINGLE_LETTER_ALIASES[letter]
        }
        return null
    }

    fun geoCodeToCountryName(code: String): String? {
        val alpha2 = normalizeToAlpha2(code) ?: return null
        // Codes that pass normalisation but are not ISO countries return null, and a blank English
        // display name also becomes null.
        if (alpha2 !in Locale.getISOCountries()) return null
        val name = Locale("", alpha2).getDisplayCountry(Locale.ENGLISH).trim()
        return name.takeIf { it.isNotEmpty() }
    }

    fun codeToFlag(code: String): String {
        val alpha2 = normalizeToAlpha2(code) ?: return ""
        // Adding this offset moves each upper-case letter into the Unicode regional indicator
        // block, so "DEU" becomes "DE" and then two indicator symbols.
        val offset = 0x1F1E6 - 'A'.code
        return String(Character.toChars(alpha2[0].code + offset)) +
            String(Character.toChars(alpha2[1].code + offset))
    }
}
