package io.nekohasekai.sfa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 202608057;
  public static final String VERSION_NAME = "0.4.8-rc.34";
  public static final String APPLICATION_ID = "pro.dradedex.app";
  public static final String AUTH_BACKUP_DOMAINS = System.getProperty("dradedex.auth_backup_domains", "cdn.service.example,service-alt.example");
  public static final String AUTH_DOMAIN = System.getProperty("dradedex.auth_domain", "https://service.example");
  public static final String CHATWOOT_BASE_URL = "https://support.service.example";
  public static final String CHATWOOT_WEBSITE_TOKEN = "";
  public static final String CHECK_IP_URL = System.getProperty("dradedex.check_ip_url", "https://1.1.1.1/cdn-cgi/trace");
  public static final String DEBUG_LB_OVERRIDE = "";
  public static final boolean DEBUG_LOGGING = true;
  public static final String DEEP_LINK_SCHEME = "dradedex";
  public static final String DEFAULT_PROTOCOL = "hysteria2-lb";
  public static final String DIRECT_DOMAIN_SUFFIXES = ".service.example,.service-alt.example";
  public static final int DISCOVERY_PORT = Integer.getInteger("dradedex.discovery_port", 32030);
  public static final String DNS_DOH_URL = System.getProperty("dradedex.dns_doh_url", "https://dns.google/dns-query");
  public static final String DNS_FALLBACK_URLS = System.getProperty("dradedex.dns_fallback_urls", "https://cloudflare-dns.com/dns-query,https://dns.quad9.net/dns-query");
  public static final String DNS_PLAIN_SERVERS = System.getProperty("dradedex.dns_plain_servers", "8.8.8.8,8.8.4.4,1.1.1.1");
  public static final long FAILOVER_CONNECT_TIMEOUT_MS = 1500L;
  public static final boolean FEATURE_SUPPORT_CHAT = true;
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  public static final long HTTP_CONNECT_TIMEOUT_MS = 30000L;
  public static final long HTTP_READ_TIMEOUT_MS = 30000L;
  public static final long HTTP_WRITE_TIMEOUT_MS = 30000L;
  public static final String LB_DOMAINS = System.getProperty("dradedex.lb_domains", "lb.service.example");
  public static final boolean QUIC_DISABLE_PMTUD = true;
  public static final int QUIC_INITIAL_PACKET_SIZE = 1252;
  public static final String SENTRY_DSN = System.getProperty("dradedex.sentry_dsn", "https://YOUR_SENTRY_KEY@relay.service.example/2");
  public static final int TUN_MTU = 1400;
  public static final boolean USE_MOCK_API = false;
  public static final long VPN_CREDENTIAL_REFRESH_BUFFER_MS = 300000L;
  public static final long VPN_MIN_CREDENTIAL_VALID_MS = 60000L;
}
