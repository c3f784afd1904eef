// Stand-in for the DradeDex backend: its HTTP API on the JDK's built-in server, on a loopback port,
// written from the app's callers (DradeDexApi, TokenRefreshApi). Not part of the app.
// Start: mvn -q test-compile exec:java -Dexec.args=PORT (prints the settings that point the app here).
package stubs.apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Req(val ex: HttpExchange, val path: Map<String, String>, val query: Map<String, String>) {
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    val ip: String get() = ex.remoteAddress.address.hostAddress
    @Suppress("UNCHECKED_CAST")
    fun body(): Map<String, Any?> = runCatching { plain(Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString())) as Map<String, Any?> }
        .getOrElse { throw ApiError(400, "invalid_json", "Request body must be a JSON object") }
}

class Resp(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap(), val type: String = "application/json; charset=utf-8")

private class Route(val method: String, val regex: Regex, val names: List<String>, val contract: Boolean, val handler: (Req) -> Any?)

class ApiServer(host: String = "127.0.0.1", port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(host), port), 0)
    private val pool = Executors.newFixedThreadPool(8)
    val backend = Backend(host, server.address.port)
    val baseUrl: String get() = backend.base
    private val routes = mutableListOf<Route>()

    /** The settings (system properties) that point every host and address the app names at this server. */
    fun appSettings(): Map<String, String> = backend.let { b ->
        mapOf(
            "dradedex.auth_domain" to b.base, "dradedex.auth_backup_domains" to b.host,
            "dradedex.lb_domains" to b.host, "dradedex.discovery_lb_domains" to b.host, "dradedex.discovery_port" to "${b.port}",
            "dradedex.check_ip_url" to "${b.base}/cdn-cgi/trace", "dradedex.probe_urls" to "${b.base}/cdn-cgi/trace,${b.base}/generate_204",
            "dradedex.dns_plain_servers" to b.host, "dradedex.dns_doh_url" to "${b.base}/dns-query",
            "dradedex.dns_fallback_urls" to "${b.base}/dns-query", "dradedex.doh_pool" to "${b.base}/dns-query",
            "dradedex.dns_check_host" to b.host, "dradedex.dns_check_port" to "${b.port}",
            "dradedex.sentry_dsn" to "http://stand-in@${b.host}:${b.port}/2",
        )
    }

    fun start() = apply { server.start() }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun route(method: String, template: String, contract: Boolean = false, handler: (Req) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(template).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(template.replace(Regex("\\{\\w+}"), "([^/]+)")), names, contract, handler)
    }

    private fun get(t: String, h: (Req) -> Any?) = route("GET", t, handler = h)
    private fun user(r: Req) = backend.authenticate(r.header("Authorization")).user
    private val ok = mapOf("status" to "ok")

    private fun etagged(r: Req, body: Map<String, Any?>): Resp {
        val etag = "\"" + hmacHex("etag".toByteArray(), toJson(body)).take(20) + "\""
        val sent = r.header("If-None-Match")?.removePrefix("W/")
        return if (sent == etag || sent?.trim('"') == etag.trim('"')) Resp(304, null, mapOf("ETag" to etag)) else Resp(200, body, mapOf("ETag" to etag))
    }

    init {
        val b = backend
        // accounts
        get("/v1/auth/email/check") { b.checkEmail(Backend.need(it.query, "email")) }
        get("/v1/auth/email/register") { b.register(it.query) }
        get("/v1/auth/email/verify") { b.verifyEmail(it.query, it.ip) }
        get("/v1/auth/email/resend") { b.resend(it.query); mapOf("message" to "Code sent") }
        get("/v1/auth/email/login") { b.emailLogin(it.query, it.ip) }
        get("/v1/auth/email/reset-password") { b.resetPassword(it.query); mapOf("message" to "Reset code sent") }
        get("/v1/auth/email/reset-password/confirm") { b.confirmReset(it.query, it.ip) }
        get("/v1/auth/telegram") { b.telegramLogin(it.query, it.ip) }
        get("/v1/auth/telegram/nonce") { b.createNonce() }
        get("/v1/auth/telegram/nonce/{nonce}") { b.nonceStatus(it.path.getValue("nonce")) }
        get("/v1/auth/telegram/nonce/{nonce}/exchange") { b.exchangeNonce(it.path.getValue("nonce"), it.query, it.ip) }
        get("/v1/auth/google") { b.googleLogin(it.query, it.ip) }
        get("/v1/auth/qr/verify") { b.qrLogin(it.query, it.ip) }
        get("/v1/auth/refresh") { b.refresh(Backend.need(it.query, "refresh_token"), it.query["device_id"]) }
        get("/v1/auth/logout") { b.logout(Backend.need(it.query, "refresh_token")); ok }
        get("/v1/auth/link/google") { b.linkGoogle(user(it), it.query) }
        get("/v1/auth/link/telegram") { b.linkTelegram(user(it), it.query) }
        get("/v1/auth/link/email") { b.linkEmail(user(it), it.query) }
        get("/v1/auth/link/email/verify") { b.verifyLinkEmail(user(it), it.query) }
        get("/v1/auth/providers") { b.providersList(user(it)) }
        get("/v1/auth/providers/{provider}/unlink") { b.unlink(user(it), it.path.getValue("provider")) }
        // devices
        get("/v1/auth/devices") { b.devices(user(it), it.header("X-Device-ID")) }
        get("/v1/auth/devices/{id}/remove") { b.removeDevice(user(it), it.path.getValue("id")); ok }
        get("/v1/auth/devices/revoke") { b.removeDevice(user(it), it.query["device_id"] ?: Backend.need(it.query, "udid")); ok }
        get("/v1/auth/devices/disconnect") { b.disconnectDevice(user(it), Backend.need(it.query, "device_id")); ok }
        get("/v1/auth/devices/block") { b.blockDevice(user(it), Backend.need(it.query, "device_id")); ok }
        get("/v1/auth/devices/unblock") { b.unblockDevice(user(it), Backend.need(it.query, "device_id")); ok }
        // service
        get("/v1/auth/config") { b.clientConfig() }
        get("/v1/auth/web-token") { b.webToken(user(it), it.query) }
        get("/v1/user") { mapOf("user" to b.userJson(user(it))) }
        get("/v1/users/{id}/dashboard") { b.dashboard(self(it)) }
        get("/v1/users/{id}/available-geos") { b.availableGeos(self(it)) }
        get("/v1/subscription") { b.subscription(user(it)) }
        get("/v1/plans") { b.plansJson() }
        route("POST", "/v1/payments/create-invoice") { r ->
            b.createInvoice(user(r), r.body().filterValues { it != null }.mapValues { it.value.toString() })
        }
        get("/v1/payments/latest") { b.paymentStatus(user(it), null) }
        get("/v1/payments/{id}/status") { b.paymentStatus(user(it), it.path.getValue("id").toLongOrNull() ?: -1) }
        get("/v1/support/chat-identity") { b.supportIdentity(user(it)) }
        get("/v1/push/devices") { b.registerPush(user(it), it.query); ok }
        route("DELETE", "/v1/push/devices/{device_id}") { b.deletePush(user(it), it.path.getValue("device_id")); ok }
        get("/v1/bypass-policy") { r ->
            etagged(r, b.bypassPolicy(r.header("Authorization")?.let { runCatching { user(r) }.getOrNull() }))
        }
        get("/v1/bypass-policy/overrides") { etagged(it, b.bypassPolicy(user(it))) }
        route("PUT", "/v1/bypass-policy/overrides") { r -> b.putOverrides(user(r), r.header("If-Match"), r.body()).let { Resp(it, ok) } }
        route("POST", "/v1/bypass-policy/overrides") { r -> Resp(b.postOverrides(user(r), r.body()), ok) }
        // discovery, for the engine stand-in
        route("GET", "/v1/discovery", contract = true) { r ->
            b.discovery(r.header("Authorization"), r.header("X-Discovery-Key-Id"), r.header("X-Discovery-Key"),
                r.query["geo"], r.query["device_id"], r.ip)
        }
        // the outside parties this server stands in for: the Telegram bot and widget, the web dashboard
        get("/stub/telegram/confirm") { r ->
            b.confirmTelegram(Backend.need(r.query, "nonce"), Backend.need(r.query, "telegram_id").toLongOrNull()
                ?: throw ApiError(400, "invalid_telegram_id", "telegram_id must be a number"), r.query["username"], r.query["first_name"])
            mapOf("status" to "confirmed")
        }
        get("/stub/qr/create") { r -> b.createQrToken(user(r)).let { mapOf("token" to it, "deeplink" to "dradedex://auth/qr?token=$it", "expires_in" to 120) } }
        get("/auth/telegram") { telegramWidget(it) }
        get("/pay/{id}") { r -> payPage(r.path.getValue("id").toLongOrNull()) }
        get("/dashboard") { dashboardPage(it) }
        get("/dashboard/{page}") { dashboardPage(it) }
        // connectivity checks the app runs (check-IP trace, generate_204)
        get("/cdn-cgi/trace") { r -> Resp(200, "ip=${r.ip}\nts=${System.currentTimeMillis() / 1000}\nloc=ZZ\n", type = "text/plain") }
        get("/generate_204") { Resp(204, null) }

        server.createContext("/") { ex -> handle(ex) }
        server.executor = pool
    }

    private fun self(r: Req): User = user(r).also { if (it.id != r.path["id"]) throw ApiError(403, "forbidden", "Not your account") }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        // No route serves /dns-query or Sentry's event paths, though appSettings points the app's
        // DNS-over-HTTPS and Sentry settings here, so those requests get 404, where a DoH server
        // answers DNS queries and Sentry accepts events.
        val matches = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
        val hit = matches.firstOrNull { it.first.method == ex.requestMethod }
        val resp = try {
            when {
                hit != null -> {
                    val (r, m) = hit
                    val req = Req(ex, r.names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }).toMap(), query)
                    try {
                        when (val out = synchronized(backend) { r.handler(req) }) { is Resp -> out; else -> Resp(200, out) }
                    } catch (e: ApiError) {
                        val body = if (r.contract) mapOf("error" to e.code) + e.extra else mapOf("error" to e.message, "code" to e.code) + e.extra
                        Resp(e.status, body, if (e.status == 429) mapOf("Retry-After" to "30") else emptyMap())
                    }
                }
                matches.isNotEmpty() -> Resp(405, mapOf("error" to "Method not allowed", "code" to "method_not_allowed"))
                else -> Resp(404, mapOf("error" to "Not found", "code" to "not_found"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Resp(500, mapOf("error" to "Internal error", "code" to "internal"))
        }
        println("[api-server] ${ex.requestMethod} $path -> ${resp.status}")
        resp.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        val bytes = when (val body = resp.body) { null -> null; is String -> body.toByteArray(); else -> toJson(body).toByteArray() }
        if (bytes == null || resp.status == 204 || resp.status == 304) {
            ex.sendResponseHeaders(resp.status, -1)
        } else {
            ex.responseHeaders.set("Content-Type", resp.type)
            ex.sendResponseHeaders(resp.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    // ─── plain pages for the browser parts ───

    private fun page(title: String, body: String) =
        Resp(200, "<!doctype html><html><head><meta charset=utf-8><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>", type = "text/html; charset=utf-8")

    /** The Telegram login widget: signs the entered Telegram user and returns to the app's callback. */
    private fun telegramWidget(r: Req): Resp {
        val callback = r.query["app_callback"]?.takeIf { it.startsWith("dradedex://") } ?: "dradedex://auth/telegram"
        val id = r.query["id"]?.toLongOrNull()
            ?: return page("Telegram login (stand-in)", "<form>" +
                "<input type=hidden name=app_callback value=\"${esc(callback)}\">" +
                "Telegram id <input name=id> First name <input name=first_name> Username <input name=username> <button>Log in</button></form>")
        // Signs whatever id and names are typed into the form, with no Telegram account checked,
        // and never includes last_name or photo_url, which Telegram's widget also sends when the
        // user has them.
        val fields = listOfNotNull("id" to "$id", "auth_date" to "${backend.clock() / 1000}",
            r.query["first_name"]?.let { "first_name" to it }, r.query["username"]?.takeIf { it.isNotBlank() }?.let { "username" to it }).toMap()
        val q = (fields + ("hash" to backend.telegramHash(fields))).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
        return Resp(302, null, mapOf("Location" to "$callback${if ('?' in callback) '&' else '?'}$q"))
    }

    private fun payPage(id: Long?): Resp {
        val inv = id?.let { backend.invoice(it) } ?: return page("Unknown invoice", "")
        val back = inv.returnUrl?.let { "<p><a href=\"${esc(it)}?payment_id=${inv.id}\">Back to the app</a></p>" } ?: ""
        return page("Invoice ${inv.id}", "<p>${esc(inv.plan.name)}, ${inv.period}: ${inv.amount} RUB</p><p>Status: ${inv.status}</p>" +
            "<p>This payment provider is a stand-in: it takes no payments.</p>$back")
    }

    private fun dashboardPage(r: Req): Resp {
        val u = backend.spendWebToken(r.query["ott"]) ?: return page("DradeDex account", "<p>Sign in from the app to open your account.</p>")
        val sub = synchronized(backend) { backend.subscription(u)["subscription"] as Map<*, *> }
        return page("DradeDex account", "<p>${esc(u.email ?: u.username ?: "User ${u.id}")}</p>" +
            "<p>Plan: ${esc(sub["plan"].toString())} (${sub["status"]}), until ${sub["expires_at"] ?: "-"}</p>")
    }
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

fun plain(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonObject -> e.mapValues { plain(it.value) }
    is JsonArray -> e.map { plain(it) }
    is JsonPrimitive -> if (e.isString) e.content else e.content.toLongOrNull() ?: e.content.toDoubleOrNull() ?: e.content.toBooleanStrictOrNull()
}

fun toJson(v: Any?): String = when (v) {
    null -> "null"
    is String -> JsonPrimitive(v).toString()
    is Number, is Boolean -> v.toString()
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { toJson(it.key.toString()) + ":" + toJson(it.value) }
    is Iterable<*> -> v.joinToString(",", "[", "]") { toJson(it) }
    else -> toJson(v.toString())
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: Integer.getInteger("dradedex.stub.port", 8080)
    val server = ApiServer(port = port).start()
    println("[api-server] DradeDex backend stand-in on ${server.baseUrl}")
    println("[api-server] point the app here with: " + server.appSettings().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
    println("[api-server] Telegram bot stand-in: ${server.baseUrl}/stub/telegram/confirm?nonce=NONCE&telegram_id=ID&username=NAME")
    Thread.currentThread().join()
}
