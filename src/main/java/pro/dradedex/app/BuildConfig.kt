package pro.dradedex.app

// App build configuration constants.
object BuildConfig {
    // App identifier
    val APPLICATION_ID: String = "pro.dradedex.app"

    // Build version name
    val VERSION_NAME: String = "0.4.8-rc.34"

    // Build version code
    val VERSION_CODE: Int = 202608057

    // Primary API domain
    val AUTH_DOMAIN: String = "https://service.example"

    // Backup API domains, comma-separated.
    val AUTH_BACKUP_DOMAINS: String = "cdn.service.example,service-alt.example"

    // Deep link scheme for OAuth deep link
    val DEEP_LINK_SCHEME: String = "dradedex"

    // VPN tunnel MTU.
    val TUN_MTU: Int = 1400

    // Google OAuth2 client ID.
    val GOOGLE_CLIENT_ID: String = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"

    // Build debug mode flag
    val DEBUG: Boolean = false

    // Build debug logging flag
    val DEBUG_LOGGING: Boolean = true

    // Connect timeout in millis for API requests
    val HTTP_CONNECT_TIMEOUT_MS: Long = 30000L

    // Timeout value in millis for writing data to API
    val HTTP_WRITE_TIMEOUT_MS: Long = 30000L

    // Timeout value in millis for reading response from API
    val HTTP_READ_TIMEOUT_MS: Long = 30000L

    // Connect timeout in millis for failover domains
    val FAILOVER_CONNECT_TIMEOUT_MS: Long = 1500L

    // Initial QUIC packet size (bytes)
    val QUIC_INITIAL_PACKET_SIZE: Int = 1252

    // Disable PMTUD for QUIC connections
    val QUIC_DISABLE_PMTUD: Boolean = true

    // Fallback DoH URLs, comma-separated.
    val DNS_FALLBACK_URLS: String = "https://cloudflare-dns.com/dns-query,https://dns.quad9.net/dns-query"

    // Primary DoH endpoint.
    val DNS_DOH_URL: String = "https://dns.google/dns-query"

    // Plain DNS resolvers, comma-separated.
    val DNS_PLAIN_SERVERS: String = "8.8.8.8,8.8.4.4,1.1.1.1"


    // Domains that must always route direct.
    val DIRECT_DOMAIN_SUFFIXES: String = ".service.example,.service-alt.example"

    // Status URL to verify VPN tunnel is active
    val CHECK_IP_URL: String = "https://1.1.1.1/cdn-cgi/trace"

    // Sentry DSN for error reporting
    val SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@relay.service.example/2"

    // Feature flag for the support chat.
    val FEATURE_SUPPORT_CHAT: Boolean = true

    // Base URL of the Chatwoot instance
    val CHATWOOT_BASE_URL: String = "https://support.service.example"

    // Chatwoot web widget token
    val CHATWOOT_WEBSITE_TOKEN: String = ""
    /**
     * When true, API calls are served from canned responses instead of the network; name only, no
     * shown code reads it here.
     */
    val USE_MOCK_API: Boolean = false

    // Minimum remaining validity for VPN credentials.
    val VPN_MIN_CREDENTIAL_VALID_MS: Long = 1 * 60 * 1000L

    // How long before expiry VPN credentials are refreshed.
    val VPN_CREDENTIAL_REFRESH_BUFFER_MS: Long = 5 * 60 * 1000L

}
