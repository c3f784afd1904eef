// Stand-in for the DradeDex backend (accounts, service, payments, discovery), written from the app's
// callers for runs and tests on this machine. Not part of the app. State lives in memory.
package stubs.apiserver

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** An error answer: {"error": message, "code": code, ...extra}, or {"error": code, ...} for discovery. */
class ApiError(val status: Int, val code: String, message: String = code, val extra: Map<String, Any?> = emptyMap()) :
    Exception(message)

class Device(val id: String, var name: String, var platform: String) {
    var blocked = false
    var connectedAt: Long? = null
    var geo: String? = null
    var serverId: String? = null
    var clientIp: String? = null
}

class User(val id: String) {
    var email: String? = null
    var passwordHash: String? = null
    var emailVerified = false
    var googleSub: String? = null
    var telegramId: Long? = null
    var username: String? = null
    var plan = "free"
    var paidUntil = 0L
    var banned: String? = null
    val discoveryKeyId = "dk_$id"
    val discoveryKey = randomHex(24)
    val devices = LinkedHashMap<String, Device>()
    val pushTokens = HashMap<String, String>()
    var overrides: Map<String, Any?>? = null
    var overridesRev = 0
}

/** Access and refresh tokens of one login on one device; they die with the device record. */
class Session(val user: User, val device: Device, var refresh: String, var refreshExpires: Long) {
    var revoked = false
}

class AccessToken(val session: Session, val expires: Long)

class Plan(val id: Int, val code: String, val name: String, val maxTier: Int, val devices: Int, val price: Int, val mbps: Int)

class Geo(val code: String, val name: String, val emoji: String, val minTier: Int)

class Invoice(val id: Long, val user: User, val plan: Plan, val period: String, val amount: Int, val returnUrl: String?) {
    var status = "pending"
    var paidAt: Long? = null
    val created = System.currentTimeMillis()
}

private class Code(val code: String, val expires: Long, val payload: Map<String, String> = emptyMap()) {
    var attempts = 0
}

private class Nonce(val expires: Long) {
    var telegram: Map<String, String>? = null
}

private val random = SecureRandom()
fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun sha256(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
fun hmacHex(key: ByteArray, data: String): String =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        .doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
fun iso(ms: Long?): String? = ms?.let { Instant.ofEpochMilli(it).toString() }

/**
 * The backend's state and rules. [host] and [port] are where this stand-in listens; the client
 * config sends the app's load-balancer discovery there too.
 */
class Backend(val host: String, val port: Int) {
    var clock: () -> Long = System::currentTimeMillis
    var accessTtlSeconds = 3600L
    var refreshTtlSeconds = 90L * 24 * 3600
    val telegramBot = "dradedex_bot"
    val telegramBotToken = "${random.nextInt(1 shl 30)}:${randomHex(16)}"
    private val chatSecret = randomHex(16).toByteArray()

    val base get() = "http://$host:$port"
    private val users = LinkedHashMap<String, User>()
    private val sessionsByRefresh = HashMap<String, Session>()
    private val accessTokens = HashMap<String, AccessToken>()
    private val codes = HashMap<String, Code>()
    private val nonces = HashMap<String, Nonce>()
    private val qrTokens = HashMap<String, Pair<User, Long>>()
    private val webTokens = HashMap<String, Pair<User, Long>>()
    private val invoices = LinkedHashMap<Long, Invoice>()
    private val mail = HashMap<String, MutableList<String>>()
    private var nextUser = 1
    private var nextInvoice = 1000L

    val plans = listOf(
        Plan(1, "basic", "Basic", 1, 3, 199, 100),
        Plan(2, "premium", "Premium", 2, 5, 399, 0),
    )
    val geos = listOf(
        Geo("de", "Germany", "🇩🇪", 1), Geo("nl", "Netherlands", "🇳🇱", 1), Geo("fi", "Finland", "🇫🇮", 1),
        Geo("us", "United States", "🇺🇸", 2), Geo("jp", "Japan", "🇯🇵", 2),
    )
    private val periods = mapOf("daily" to 1, "monthly" to 30, "yearly" to 365)

    // ─── calls for tests and for the console (the mail, the Telegram bot, the payment provider) ───

    /** The last code mailed to [email]; each mail is also printed on the console. */
    @Synchronized fun lastMail(email: String): String? = mail[email.lowercase()]?.lastOrNull()

    /** Stands in for the Telegram bot: the user with [telegramId] confirms the login [nonce]. */
    @Synchronized fun confirmTelegram(nonce: String, telegramId: Long, username: String?, firstName: String? = null) {
        val n = nonces[nonce]?.takeIf { it.expires > clock() } ?: throw ApiError(404, "nonce_not_found", "Unknown or expired nonce")
        n.telegram = listOfNotNull("id" to telegramId.toString(), username?.let { "username" to it }, firstName?.let { "first_name" to it }).toMap()
    }

    /** Signs Telegram login data the way Telegram's login widget does, with this stand-in's bot token. */
    fun telegramHash(fields: Map<String, String>): String =
        hmacHex(sha256(telegramBotToken), fields.filterKeys { it in TG_FIELDS }.toSortedMap().entries.joinToString("\n") { "${it.key}=${it.value}" })

    /** A test's own call marks an invoice paid (nothing else can): the plan's days are added to the account. */
    @Synchronized fun markPaid(paymentId: Long) {
        val inv = invoices[paymentId] ?: throw ApiError(404, "payment_not_found", "Unknown payment")
        if (inv.status == "completed") return
        val u = inv.user
        val now = clock()
        val days = periods.getValue(inv.period) * 86_400_000L
        u.paidUntil = if (u.plan == inv.plan.code && u.paidUntil > now) u.paidUntil + days else now + days
        u.plan = inv.plan.code
        inv.status = "completed"
        inv.paidAt = now
    }

    @Synchronized fun ban(userId: String, reason: String) { user(userId).banned = reason }

    @Synchronized fun user(id: String): User = users[id] ?: throw ApiError(404, "user_not_found", "No such user")

    @Synchronized fun userByEmail(email: String): User? = users.values.firstOrNull { it.email == email.lowercase() }

    /** Stands in for the web dashboard's "log in on the phone" QR code of a signed-in user. */
    @Synchronized fun createQrToken(u: User): String = "qr_" + randomHex(16).also { qrTokens["qr_$it"] = u to clock() + 120_000 }

    // ─── accounts ───

    private fun newUser(): User = User((nextUser++).toString()).also { users[it.id] = it }

    private fun hash(u: User, password: String) = hmacHex(u.discoveryKey.toByteArray(), "pw:${u.id}:$password")

    private fun sendCode(key: String, email: String, what: String, payload: Map<String, String> = emptyMap()) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[key] = Code(code, clock() + 600_000, payload)
        mail.getOrPut(email) { mutableListOf() }.add(code)
        println("[api-server] mail to $email: your DradeDex $what code is $code")
    }

    private fun checkCode(key: String, code: String): Code {
        val c = codes[key] ?: throw ApiError(400, "invalid_code", "Invalid verification code")
        if (c.expires < clock()) throw ApiError(410, "code_expired", "Verification code expired")
        if (++c.attempts > 5) throw ApiError(429, "too_many_attempts", "Too many attempts")
        if (c.code != code.trim()) throw ApiError(400, "invalid_code", "Invalid verification code")
        codes.remove(key)
        return c
    }

    fun checkEmail(email: String): Map<String, Any?> {
        val u = userByEmail(email)
        return mapOf("exists" to (u != null), "provider" to u?.let { if (it.passwordHash != null) "email" else if (it.googleSub != null) "google" else null })
    }

    fun register(p: Map<String, String>): Map<String, Any?> {
        val email = need(p, "email").lowercase()
        val password = need(p, "password")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "invalid_email", "Invalid email")
        if (password.length < 8) throw ApiError(400, "weak_password", "Password must be at least 8 characters")
        val existing = userByEmail(email)
        if (existing != null && existing.passwordHash == null && existing.googleSub != null)
            throw ApiError(409, "email_registered_via_google", "This email is registered via Google")
        if (existing != null && existing.emailVerified) throw ApiError(409, "email_taken", "This email is already registered")
        val u = existing ?: newUser().also { it.email = email }
        u.passwordHash = hash(u, password)
        sendCode("verify:$email", email, "verification")
        return mapOf("message" to "Verification code sent", "email" to email, "expires_in" to 600)
    }

    fun verifyEmail(p: Map<String, String>, ip: String): Map<String, Any?> {
        val email = need(p, "email").lowercase()
        checkCode("verify:$email", need(p, "code"))
        val u = userByEmail(email) ?: throw ApiError(404, "user_not_found", "No account found")
        u.emailVerified = true
        return login(u, p, ip)
    }

    fun resend(p: Map<String, String>) {
        val email = need(p, "email").lowercase()
        when {
            codes.values.any { it.payload["link_email"] == email } -> {
                val key = codes.entries.first { it.value.payload["link_email"] == email }.key
                sendCode(key, email, "verification", codes.getValue(key).payload)
            }
            userByEmail(email)?.takeIf { !it.emailVerified } != null -> sendCode("verify:$email", email, "verification")
            else -> throw ApiError(404, "not_found", "Nothing to verify for this email")
        }
    }

    fun emailLogin(p: Map<String, String>, ip: String): Map<String, Any?> {
        val u = userByEmail(need(p, "email")) ?: throw ApiError(404, "user_not_found", "No account found for this email")
        if (u.passwordHash == null && u.googleSub != null) throw ApiError(409, "email_registered_via_google", "This email is registered via Google")
        if (u.passwordHash != hash(u, need(p, "password"))) throw ApiError(401, "invalid_credentials", "Wrong email or password")
        if (!u.emailVerified) throw ApiError(403, "email_not_verified", "Email is not verified")
        return login(u, p, ip)
    }

    fun resetPassword(p: Map<String, String>) {
        val email = need(p, "email").lowercase()
        if (userByEmail(email) == null) throw ApiError(404, "not_found", "No account found with this email")
        sendCode("reset:$email", email, "password reset")
    }

    fun confirmReset(p: Map<String, String>, ip: String): Map<String, Any?> {
        val email = need(p, "email").lowercase()
        val password = need(p, "new_password")
        if (password.length < 8) throw ApiError(400, "weak_password", "Password must be at least 8 characters")
        checkCode("reset:$email", need(p, "code"))
        val u = userByEmail(email) ?: throw ApiError(404, "not_found", "No account found")
        u.passwordHash = hash(u, password)
        u.emailVerified = true
        return login(u, p, ip)
    }

    /**
     * Nothing here contacts Telegram: a nonce is confirmed only by confirmTelegram (the
     * /stub/telegram/confirm route), so opening the t.me link alone never moves it past pending.
     */
    fun createNonce(): Map<String, Any?> {
        nonces.entries.removeIf { it.value.expires < clock() }
        val nonce = randomHex(16)
        nonces[nonce] = Nonce(clock() + 300_000)
        return mapOf("nonce" to nonce, "deeplink" to "https://t.me/$telegramBot?start=$nonce", "expires_in" to 300)
    }

    fun nonceStatus(nonce: String): Map<String, Any?> {
        val n = nonces[nonce] ?: throw ApiError(404, "nonce_not_found", "Unknown nonce")
        return mapOf("status" to when { n.telegram != null -> "confirmed"; n.expires < clock() -> "expired"; else -> "pending" })
    }

    fun exchangeNonce(nonce: String, p: Map<String, String>, ip: String): Map<String, Any?> {
        val n = nonces[nonce] ?: throw ApiError(404, "nonce_not_found", "Unknown nonce")
        if (n.expires < clock()) throw ApiError(410, "nonce_expired", "Login link expired")
        val tg = n.telegram ?: throw ApiError(409, "nonce_not_confirmed", "Login not confirmed in Telegram yet")
        nonces.remove(nonce)
        return login(telegramUser(tg), p, ip)
    }

    /** The Telegram login widget's signed data (the legacy login callback). */
    fun telegramLogin(p: Map<String, String>, ip: String): Map<String, Any?> = login(telegramUser(checkTelegram(p)), p, ip)

    private fun checkTelegram(p: Map<String, String>): Map<String, String> {
        val fields = p.filterKeys { it in TG_FIELDS }.toMutableMap()
        p["telegram_id"]?.let { fields["id"] = it }
        if (fields["id"]?.toLongOrNull() == null) throw ApiError(400, "invalid_telegram_data", "Missing Telegram id")
        if (p["hash"] != telegramHash(fields)) throw ApiError(401, "invalid_telegram_hash", "Telegram data signature is invalid")
        val age = clock() / 1000 - (fields["auth_date"]?.toLongOrNull() ?: 0)
        if (age > 86_400) throw ApiError(401, "telegram_data_expired", "Telegram login data expired")
        return fields
    }

    private fun telegramUser(tg: Map<String, String>): User {
        val id = tg.getValue("id").toLong()
        return users.values.firstOrNull { it.telegramId == id } ?: newUser().also {
            it.telegramId = id
            it.username = tg["username"] ?: tg["first_name"]
        }
    }

    /** A Google ID token: a JWT whose payload carries sub and email (the sign-in service is a stand-in, unsigned). */
    private fun googleClaims(idToken: String): Pair<String, String?> {
        val payload = idToken.split('.').getOrNull(1)
            ?.let { runCatching { String(java.util.Base64.getUrlDecoder().decode(it.trimEnd('='))) }.getOrNull() }
            ?: throw ApiError(401, "invalid_id_token", "Invalid Google ID token")
        val claims = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(payload) as kotlinx.serialization.json.JsonObject }.getOrNull()
            ?: throw ApiError(401, "invalid_id_token", "Invalid Google ID token")
        fun claim(k: String) = (claims[k] as? kotlinx.serialization.json.JsonPrimitive)?.content
        val exp = claim("exp")?.toLongOrNull()
        // A token without exp passes here, and iss and aud are never read; Google ID tokens always
        // carry those claims, and a verifier requires the audience to match the app's client id.
        if (exp != null && exp * 1000 < clock()) throw ApiError(401, "id_token_expired", "Google ID token expired")
        return (claim("sub") ?: throw ApiError(401, "invalid_id_token", "Invalid Google ID token")) to claim("email")?.lowercase()
    }

    fun googleLogin(p: Map<String, String>, ip: String): Map<String, Any?> {
        val (sub, email) = googleClaims(need(p, "id_token"))
        val u = users.values.firstOrNull { it.googleSub == sub } ?: run {
            val byEmail = email?.let { userByEmail(it) }
            if (byEmail != null) throw ApiError(409, "email_registered_via_email", "This email is registered with a password")
            newUser().also { it.googleSub = sub; it.email = email; it.emailVerified = email != null }
        }
        return login(u, p, ip)
    }

    fun qrLogin(p: Map<String, String>, ip: String): Map<String, Any?> {
        val token = p["token"] ?: p["qr_token"] ?: throw ApiError(400, "missing_field", "token is required")
        val (u, expires) = qrTokens.remove(token) ?: throw ApiError(401, "invalid_qr_token", "Unknown or used QR code")
        if (expires < clock()) throw ApiError(410, "qr_token_expired", "QR code expired")
        return login(u, p, ip)
    }

    /**
     * Signs [u] in on the request's device. Logins that carry a force flag (Google, Telegram widget, QR)
     * are refused with device_active while the plan's devices are all online elsewhere; force=true
     * signs the longest-online one out instead.
     */
    private fun login(u: User, p: Map<String, String>, ip: String): Map<String, Any?> {
        if (u.banned != null) throw ApiError(403, "user_banned", "Account banned", mapOf("reason" to u.banned))
        val deviceId = need(p, "device_id")
        val forceParam = p["force"] ?: p["force_login"]
        val online = u.devices.values.filter { it.connectedAt != null && it.id != deviceId }.sortedBy { it.connectedAt }
        if (forceParam != null && online.size >= deviceLimit(u)) {
            if (forceParam != "true") {
                val d = online.last()
                throw ApiError(409, "device_active", "Another device is using this account",
                    mapOf("current_device_id" to d.id, "device_name" to d.name, "plan" to effectivePlan(u)))
            }
            online.take(online.size - deviceLimit(u) + 1).forEach { u.devices.remove(it.id) }
        }
        val device = u.devices[deviceId] ?: Device(deviceId, p["device_name"] ?: "Unknown Device", p["platform"] ?: "android")
            .also { u.devices[deviceId] = it }
        p["device_name"]?.let { device.name = it }
        device.clientIp = ip
        val s = Session(u, device, "rt_" + randomHex(24), clock() + refreshTtlSeconds * 1000)
        sessionsByRefresh[s.refresh] = s
        return authResponse(s)
    }

    private fun authResponse(s: Session): Map<String, Any?> {
        val access = "at_" + randomHex(24)
        accessTokens[access] = AccessToken(s, clock() + accessTtlSeconds * 1000)
        return mapOf(
            "access_token" to access, "refresh_token" to s.refresh, "token_type" to "Bearer",
            "expires_in" to accessTtlSeconds, "user" to userJson(s.user),
            "discovery_key" to s.user.discoveryKey, "discovery_key_id" to s.user.discoveryKeyId,
            "client_config" to clientConfig(),
        )
    }

    private fun alive(s: Session) = s.user.devices[s.device.id] === s.device

    /** Refresh rotates both tokens; the old refresh token is spent. */
    fun refresh(refreshToken: String, deviceId: String?): Map<String, Any?> {
        val s = sessionsByRefresh[refreshToken] ?: throw ApiError(401, "invalid_refresh_token", "Invalid refresh token")
        if (s.revoked || !alive(s)) throw ApiError(401, "token_revoked", "Session revoked")
        if (s.refreshExpires < clock()) throw ApiError(401, "token_expired", "Refresh token expired")
        if (deviceId != null && deviceId != s.device.id) throw ApiError(401, "invalid_refresh_token", "Refresh token belongs to another device")
        if (s.user.banned != null) throw ApiError(403, "user_banned", "Account banned", mapOf("reason" to s.user.banned))
        val rotated = Session(s.user, s.device, "rt_" + randomHex(24), clock() + refreshTtlSeconds * 1000)
        s.revoked = true
        sessionsByRefresh[rotated.refresh] = rotated
        return authResponse(rotated)
    }

    /** Logout spends the refresh token; access tokens run out at their expiry or with the device record. */
    fun logout(refreshToken: String) {
        val s = sessionsByRefresh[refreshToken] ?: throw ApiError(401, "invalid_refresh_token", "Invalid refresh token")
        s.revoked = true
    }

    /** The session behind a Bearer token, or 401 as the app's TokenAuthenticator expects. */
    fun authenticate(authorization: String?): Session {
        // Only the exact prefix "Bearer " is stripped; HTTP auth schemes are case-insensitive, yet
        // a header such as "bearer at_x" is rejected here as invalid_token.
        val token = authorization?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ApiError(401, "unauthorized", "Authorization required")
        val a = accessTokens[token] ?: throw ApiError(401, "invalid_token", "Invalid access token")
        if (a.expires < clock()) throw ApiError(401, "token_expired", "Access token expired")
        if (!alive(a.session)) throw ApiError(401, "token_revoked", "Session revoked")
        if (a.session.user.banned != null) throw ApiError(403, "user_banned", "Account banned", mapOf("reason" to a.session.user.banned))
        return a.session
    }

    // ─── linked providers ───

    private fun providers(u: User) = buildList {
        if (u.email != null && u.passwordHash != null && u.emailVerified) add(mapOf("provider" to "email", "identifier" to u.email))
        if (u.googleSub != null) add(mapOf("provider" to "google", "identifier" to u.email))
        if (u.telegramId != null) add(mapOf("provider" to "telegram", "identifier" to (u.username ?: u.telegramId.toString())))
    }

    fun providersList(u: User) = mapOf("providers" to providers(u))

    private fun linked(u: User) = providers(u).let { mapOf("linked_providers" to it, "count" to it.size) }

    fun linkGoogle(u: User, p: Map<String, String>): Map<String, Any?> {
        val (sub, email) = googleClaims(need(p, "id_token"))
        if (u.googleSub == sub) throw ApiError(409, "provider_already_linked", "Google is already linked")
        if (u.googleSub != null) throw ApiError(409, "already_linked", "Another Google account is already linked")
        if (users.values.any { it.googleSub == sub }) throw ApiError(409, "provider_taken", "This Google account belongs to another user")
        u.googleSub = sub
        if (u.email == null && email != null && userByEmail(email) == null) { u.email = email; u.emailVerified = true }
        return linked(u)
    }

    fun linkTelegram(u: User, p: Map<String, String>): Map<String, Any?> {
        val tg = checkTelegram(p)
        val id = tg.getValue("id").toLong()
        if (u.telegramId == id) throw ApiError(409, "provider_already_linked", "Telegram is already linked")
        if (u.telegramId != null) throw ApiError(409, "already_linked", "Another Telegram account is already linked")
        if (users.values.any { it.telegramId == id }) throw ApiError(409, "provider_taken", "This Telegram account belongs to another user")
        u.telegramId = id
        if (u.username == null) u.username = tg["username"] ?: tg["first_name"]
        return linked(u)
    }

    fun linkEmail(u: User, p: Map<String, String>): Map<String, Any?> {
        val email = need(p, "email").lowercase()
        val password = need(p, "password")
        if (u.passwordHash != null) throw ApiError(409, "email_already_linked", "An email is already linked")
        val other = userByEmail(email)
        if (other != null && other !== u) {
            if (other.passwordHash == null && other.googleSub != null) throw ApiError(409, "email_registered_via_google", "This email belongs to a Google account")
            throw ApiError(409, "email_already_registered", "This email is already registered")
        }
        if (password.length < 8) throw ApiError(400, "weak_password", "Password must be at least 8 characters")
        sendCode("link:${u.id}", email, "verification", mapOf("link_email" to email, "password" to hash(u, password)))
        return mapOf("message" to "Verification code sent", "email" to email, "expires_in" to 600)
    }

    fun verifyLinkEmail(u: User, p: Map<String, String>): Map<String, Any?> {
        val email = need(p, "email").lowercase()
        val pending = codes["link:${u.id}"]
        if (pending == null || pending.payload["link_email"] != email) throw ApiError(410, "link_expired", "No pending email link")
        if (pending.expires < clock()) throw ApiError(410, "verification_code_expired", "Code expired")
        if (pending.attempts++ >= 5) throw ApiError(429, "too_many_attempts", "Too many attempts")
        if (pending.code != need(p, "code").trim()) throw ApiError(401, "invalid_verification_code", "Invalid verification code")
        if (userByEmail(email).let { it != null && it !== u }) throw ApiError(409, "provider_taken", "This email belongs to another user")
        codes.remove("link:${u.id}")
        u.email = email
        u.passwordHash = pending.payload.getValue("password")
        u.emailVerified = true
        return linked(u)
    }

    fun unlink(u: User, provider: String): Map<String, Any?> {
        val present = providers(u).map { it["provider"] }
        if (provider !in present) throw ApiError(404, "not_linked", "This provider is not linked")
        if (present.size == 1) throw ApiError(400, "last_provider", "Cannot unlink the only login method")
        when (provider) {
            "email" -> { u.passwordHash = null; if (u.googleSub == null) u.email = null }
            "google" -> u.googleSub = null
            "telegram" -> u.telegramId = null
        }
        return linked(u)
    }

    // ─── subscription and service ───

    fun active(u: User) = u.paidUntil > clock()
    fun effectivePlan(u: User) = if (active(u)) u.plan else "free"
    private fun planOf(u: User) = plans.firstOrNull { it.code == u.plan && active(u) }
    fun deviceLimit(u: User) = planOf(u)?.devices ?: 1
    fun allowedGeos(u: User) = planOf(u)?.let { p -> geos.filter { it.minTier <= p.maxTier }.map { it.code } } ?: emptyList()

    fun userJson(u: User) = mapOf(
        "id" to u.id, "username" to u.username, "email" to u.email, "telegram_id" to u.telegramId,
        "plan" to effectivePlan(u), "plan_expires_at" to iso(u.paidUntil.takeIf { it > 0 }),
        "traffic_used" to 0, "traffic_limit" to 0,
        "devices_count" to u.devices.size, "devices_limit" to deviceLimit(u),
    )

    fun subscription(u: User) = mapOf("subscription" to mapOf(
        "plan" to effectivePlan(u), "status" to if (active(u)) "active" else "expired",
        "expires_at" to iso(u.paidUntil.takeIf { it > 0 }), "traffic_used" to 0, "traffic_limit" to 0, "auto_renew" to false,
    ))


    fun clientConfig() = mapOf(
        "api_domains" to emptyList<String>(), "lb_domains" to listOf(host), "discovery_port" to port,
        "vless_fingerprint" to "chrome", "vless_flow" to "xtls-rprx-vision", "vless_transport_type" to "tcp", "vless_transport_path" to "",
        "available_geos" to geos.map { mapOf("code" to it.code, "name" to it.name, "emoji" to it.emoji, "min_tier" to it.minTier) }, "show_payment" to true, "gateway_domains" to listOf(host),
    )

    fun availableGeos(u: User) = mapOf(
        "selection" to "auto", "tier" to effectivePlan(u),
        "geos" to geos.filter { it.code in allowedGeos(u) }.map { mapOf("code" to it.code, "name" to it.name, "flag" to it.emoji, "min_tier" to it.minTier) },
    )

    private fun online(u: User) = u.devices.values.filter { it.connectedAt != null }

    fun dashboard(u: User): Map<String, Any?> {
        val plan = planOf(u)
        val now = clock()
        return mapOf(
            "tier" to effectivePlan(u),
            "subscription" to mapOf(
                "plan_name" to (plan?.name ?: "Free"), "status" to if (active(u)) "active" else "expired",
                "expires_at" to iso(u.paidUntil.takeIf { it > 0 }),
                "days_left" to if (active(u)) ((u.paidUntil - now + 86_399_999) / 86_400_000).toInt() else 0,
                "traffic_limit_gb" to 0.0, "bandwidth_mbps" to (plan?.mbps ?: 0), "device_limit" to deviceLimit(u),
                "allowed_geos" to allowedGeos(u),
            ),
            "traffic" to mapOf(
                "year_month" to Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).let { "%d-%02d".format(it.year, it.monthValue) },
                "used_gb" to 0.0, "limit_gb" to 0.0, "available_gb" to 0.0, "usage_percent" to 0.0,
            ),
            "connection" to mapOf(
                "active_devices" to online(u).size,
                "connected_backends" to online(u).groupBy { it.geo to it.serverId }.map { (k, ds) ->
                    mapOf("geo_code" to k.first, "backend" to "$host:$port", "devices" to ds.size)
                },
            ),
            "devices" to u.devices.values.map { mapOf("device_id" to it.id, "name" to it.name, "platform" to it.platform, "is_online" to (it.connectedAt != null)) },
        )
    }

    fun devices(u: User, currentDeviceId: String?) = mapOf(
        "devices" to u.devices.values.map { d ->
            val g = geos.firstOrNull { it.code == d.geo }
            mapOf(
                "device_id" to d.id, "device_name" to d.name, "platform" to d.platform,
                "is_online" to (d.connectedAt != null), "is_blocked" to d.blocked,
                "backend_geo_code" to d.geo, "geo_flag" to g?.emoji, "geo_name" to g?.name,
                "backend_fqdn" to d.serverId?.let { "$it.$host" }, "client_ip" to d.clientIp,
                "connected_at" to d.connectedAt,
            )
        },
        "device_limit" to deviceLimit(u), "devices_online" to online(u).size,
        "is_current_device_blocked" to (u.devices[currentDeviceId]?.blocked == true),
    )

    private fun device(u: User, id: String) = u.devices[id] ?: throw ApiError(404, "device_not_found", "No such device")

    /** Remove and revoke both sign the device out: its record goes and its tokens with it. */
    fun removeDevice(u: User, id: String) { device(u, id); u.devices.remove(id); u.pushTokens.remove(id) }
    fun disconnectDevice(u: User, id: String) = device(u, id).let { it.connectedAt = null; it.geo = null; it.serverId = null }
    fun blockDevice(u: User, id: String) = device(u, id).let { it.blocked = true; it.connectedAt = null }
    fun unblockDevice(u: User, id: String) { device(u, id).blocked = false }

    fun plansJson() = mapOf("plans" to plans.map {
        mapOf(
            "id" to it.id, "name" to it.name, "tier" to it.code, "duration_days" to 30,
            "geo_mode" to if (it.maxTier >= 2) "all" else "standard", "included_geos" to geos.count { g -> g.minTier <= it.maxTier },
            "bandwidth_mbps" to it.mbps, "devices_limit" to it.devices, "traffic_limit_gb" to 0,
            "price" to it.price.toDouble(), "currency" to "RUB", "features" to listOf("${it.devices} devices"), "enabled" to true,
        )
    })

    fun createInvoice(u: User, body: Map<String, String>): Map<String, Any?> {
        val code = (body["plan_code"] ?: throw ApiError(400, "missing_field", "plan_code is required")).lowercase()
        val plan = plans.firstOrNull { code == it.code || code == it.name.lowercase() || code == it.id.toString() }
            ?: throw ApiError(404, "plan_not_found", "Unknown plan")
        val period = body["billing_period"] ?: "monthly"
        val days = periods[period] ?: throw ApiError(400, "invalid_billing_period", "Unknown billing period")
        val inv = Invoice(nextInvoice++, u, plan, period, if (days == 365) plan.price * 10 else (plan.price * days + 29) / 30, body["return_url"])
        invoices[inv.id] = inv
        return mapOf("payment_id" to inv.id, "payment_url" to "$base/pay/${inv.id}", "amount" to inv.amount, "currency" to "RUB", "status" to inv.status)
    }

    fun invoice(id: Long): Invoice? = invoices[id]

    fun paymentStatus(u: User, id: Long?): Map<String, Any?> {
        val inv = (if (id == null) invoices.values.lastOrNull { it.user === u } else invoices[id]?.takeIf { it.user === u })
            ?: throw ApiError(404, "payment_not_found", "Unknown payment")
        return mapOf(
            "payment_id" to inv.id, "status" to inv.status, "amount" to inv.amount, "currency" to "RUB",
            "plan_code" to inv.plan.code, "billing_period" to inv.period, "paid_at" to iso(inv.paidAt),
        )
    }

    fun supportIdentity(u: User): Map<String, Any?> {
        val identifier = "user_${u.id}"
        return mapOf("identifier" to identifier, "identifier_hash" to hmacHex(chatSecret, identifier),
            "name" to (u.username ?: u.email ?: "User ${u.id}"), "email" to u.email)
    }

    fun webToken(u: User, p: Map<String, String>): Map<String, Any?> {
        val token = "ott_" + randomHex(16)
        webTokens[token] = u to clock() + 300_000
        val path = p["return_url"]?.takeIf { it.startsWith("/") } ?: "/dashboard"
        return mapOf("token" to token, "url" to "$base$path${if ('?' in path) '&' else '?'}ott=$token", "expires_in" to 300)
    }

    /** Spends a one-time web token; null when unknown, used or expired. */
    @Synchronized fun spendWebToken(token: String?): User? = webTokens.remove(token)?.takeIf { it.second > clock() }?.first

    fun registerPush(u: User, p: Map<String, String>) {
        device(u, need(p, "device_id"))
        u.pushTokens[p.getValue("device_id")] = need(p, "device_token")
    }

    fun deletePush(u: User, deviceId: String) { u.pushTokens.remove(deviceId) ?: throw ApiError(404, "push_device_not_found", "No push token for this device") }

    // ─── bypass policy ───

    private val presets = listOf(
        Triple("ru-gov", "RU", listOf("gosuslugi.ru", "nalog.gov.ru", "mos.ru")),
        Triple("ru-banks", "RU", listOf("sberbank.ru", "tbank.ru", "vtb.ru")),
        Triple("ru-media", "RU", listOf("vk.com", "yandex.ru", "ok.ru")),
        Triple("cn-popular", "CN", listOf("baidu.com", "qq.com", "taobao.com")),
        Triple("ir-banks", "IR", listOf("bmi.ir", "shaparak.ir")),
    )

    fun bypassPolicy(u: User?) = mapOf(
        "schema" to 1, "version" to "catalog-1",
        "features" to mapOf("domain_bypass" to true, "ip_cidr_bypass" to true, "per_app_bypass" to false, "dns_bypass" to true, "rule_set_distribution" to false),
        "groups" to presets.map { it.second }.distinct().map { mapOf("id" to it.lowercase(), "name" to it) },
        "presets" to presets.map { mapOf("id" to it.first, "name" to it.first, "country" to it.second, "group" to it.second.lowercase(), "domains" to it.third) },
        "user_overrides" to (u?.overrides ?: overridesJson(null, null)),
    )

    private fun overridesJson(u: User?, body: Map<String, Any?>?): Map<String, Any?> {
        fun list(k: String) = (body?.get(k) as? List<*>)?.map { it.toString() } ?: emptyList()
        val unknown = (list("enabled_preset_ids") + list("disabled_preset_ids")).filter { id -> presets.none { it.first == id } }
        if (unknown.isNotEmpty()) throw ApiError(422, "unknown_preset", "Unknown preset ids: $unknown")
        return mapOf(
            "version" to (u?.let { "user-rev:${++it.overridesRev}" } ?: "user-rev:none"),
            "enabled_preset_ids" to list("enabled_preset_ids"), "disabled_preset_ids" to list("disabled_preset_ids"),
            "custom_domains_direct" to list("custom_domains_direct"), "custom_packages_direct" to list("custom_packages_direct"),
            "updated_at" to iso(u?.let { clock() }),
        )
    }

    /** PUT needs If-Match with the stored version (428 without, 412 on a stale one, 404 when none is stored yet). */
    fun putOverrides(u: User, ifMatch: String?, body: Map<String, Any?>): Int {
        val current = u.overrides ?: throw ApiError(404, "overrides_not_found", "No overrides stored yet; create them with POST")
        if (ifMatch == null) throw ApiError(428, "precondition_required", "If-Match is required")
        if (ifMatch.trim('"') != current["version"]) throw ApiError(412, "version_mismatch", "Overrides were changed elsewhere")
        u.overrides = overridesJson(u, body)
        return 200
    }

    fun postOverrides(u: User, body: Map<String, Any?>): Int {
        if (u.overrides != null) throw ApiError(409, "overrides_exist", "Overrides already exist; update them with PUT")
        u.overrides = overridesJson(u, body)
        return 201
    }

    // ─── discovery for the engine stand-in (contract in RULES.md) ───

    fun discovery(authorization: String?, keyId: String?, key: String?, geo: String?, deviceId: String?, ip: String): Map<String, Any?> {
        val s = try { authenticate(authorization) } catch (e: ApiError) {
            throw if (e.code == "user_banned") e else ApiError(401, "auth_failed")
        }
        val u = s.user
        if (keyId != u.discoveryKeyId || key != u.discoveryKey) throw ApiError(401, "auth_failed")
        val d = u.devices[deviceId ?: s.device.id] ?: throw ApiError(401, "auth_failed")
        if (d.blocked) throw ApiError(403, "device_blocked")
        if (!active(u)) throw ApiError(403, "subscription_expired", extra = mapOf("expired_at" to iso(u.paidUntil.takeIf { it > 0 })))
        val allowed = allowedGeos(u)
        val load = { code: String -> users.values.sumOf { it.devices.values.count { x -> x.geo == code } } }
        val chosen = geo?.lowercase()?.takeIf { it.isNotBlank() && it != "auto" }
            ?.also { if (it !in allowed) throw ApiError(403, "geo_not_allowed") }
            ?: allowed.minByOrNull(load) ?: throw ApiError(403, "geo_not_allowed")
        val others = online(u).count { it !== d }
        if (d.connectedAt == null && others >= deviceLimit(u))
            throw ApiError(403, "device_limit_exceeded", extra = mapOf("limit" to deviceLimit(u), "current" to others))
        d.connectedAt = d.connectedAt ?: clock()
        d.geo = chosen
        d.serverId = "$chosen-1"
        d.clientIp = ip
        return mapOf("backend" to "$host:$port", "geo" to chosen, "server_id" to d.serverId)
    }

    companion object {
        val TG_FIELDS = setOf("id", "first_name", "last_name", "username", "photo_url", "auth_date", "allows_write_to_pm")
        fun need(p: Map<String, String>, k: String) = p[k]?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "missing_field", "$k is required")
    }
}
